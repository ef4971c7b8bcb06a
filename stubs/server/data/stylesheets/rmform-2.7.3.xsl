<?xml version="1.0" encoding="UTF-8"?>
<!--
  The general chatlet card: notices (content/text), shared media and check-ins (content/media),
  summary fields (summdesc/fields, with phone, e-mail and web links), reply items
  (actions/actitem), replies and comments (mresps/resp). Input: /msg/msg is the message;
  string values carry their URL-encoded text in @u. Links: see HTMLLinkProcessing.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8" indent="no"/>
  <xsl:param name="formid"/>
  <xsl:param name="interactive" select="'true'"/>
  <xsl:param name="unescaperichhtml" select="'false'"/>

  <xsl:variable name="m" select="/msg/msg"/>
  <xsl:variable name="fid">
    <xsl:choose>
      <xsl:when test="string($formid)"><xsl:value-of select="$formid"/></xsl:when>
      <xsl:otherwise><xsl:value-of select="$m/formid"/></xsl:otherwise>
    </xsl:choose>
  </xsl:variable>
  <xsl:variable name="replies" select="$m/mresps/resp[action != 'comment']"/>
  <xsl:variable name="comments" select="$m/mresps/resp[action = 'comment']"/>

  <xsl:template match="/">
    <div class="chatlet">
      <style>.chatlet{font-family:sans-serif;font-size:14px}.title{font-weight:bold;color:#2a7d4f}.row,.reply{margin:4px 0}.label{color:#777}a{color:#2a7d4f}img{max-width:100%}</style>
      <div class="title"><xsl:value-of select="$m/displayname"/></div>
      <xsl:if test="$m/latestAction = 'expired'"><div class="label">Closed</div></xsl:if>
      <xsl:for-each select="$m/ques | $m/content/text">
        <p>
          <xsl:choose>
            <xsl:when test="$unescaperichhtml = 'true'"><xsl:value-of select="." disable-output-escaping="yes"/></xsl:when>
            <xsl:otherwise><xsl:value-of select="."/></xsl:otherwise>
          </xsl:choose>
        </p>
      </xsl:for-each>
      <xsl:apply-templates select="$m/summdesc/fields"/>
      <xsl:apply-templates select="$m/content/media"/>
      <xsl:if test="$interactive = 'true'">
        <xsl:for-each select="$m/actions/actitem">
          <div class="row">
            <xsl:choose>
              <xsl:when test="action = 'location'"><a href="teamchat://location?formid={$fid}"><xsl:value-of select="label"/></a></xsl:when>
              <xsl:otherwise><a href="teamchat://reply?formid={$fid}&amp;item={position() - 1}"><xsl:value-of select="label"/></a></xsl:otherwise>
            </xsl:choose>
          </div>
        </xsl:for-each>
      </xsl:if>
      <xsl:for-each select="$replies[position() &gt; last() - 3]">
        <div class="reply">
          <b><xsl:value-of select="userName"/></b>:
          <xsl:choose>
            <xsl:when test="data/lat"><a href="https://maps.google.com/maps?q={data/location}"><xsl:value-of select="data/locname"/></a></xsl:when>
            <xsl:otherwise>
              <xsl:for-each select="data/*[string(.) and not(contains(' type formid action maction quesL ', concat(' ', name(), ' ')))]">
                <xsl:if test="position() &gt; 1">, </xsl:if><xsl:value-of select="."/>
              </xsl:for-each>
            </xsl:otherwise>
          </xsl:choose>
        </div>
      </xsl:for-each>
      <xsl:if test="count($replies) &gt; 3"><div class="row"><a href="teamchat://loadmore?start=3">Earlier replies</a></div></xsl:if>
      <xsl:if test="$replies and not($m/detailsLinkVisibility = 'none')">
        <div class="row"><a href="teamchat://detail?type={$m/type/@u}&amp;formid={$fid}&amp;path=mresps.resp">Replies (<xsl:value-of select="count($replies)"/>)</a></div>
      </xsl:if>
      <xsl:if test="$m/comments/addcomment = 'true'">
        <xsl:for-each select="$comments[position() = last()]">
          <div class="reply"><b><xsl:value-of select="userName"/></b>: <xsl:value-of select="data/text"/></div>
        </xsl:for-each>
        <div class="row">
          <xsl:if test="$comments"><a href="teamchat://comments?type={$m/type/@u}&amp;formid={$fid}">Comments (<xsl:value-of select="count($comments)"/>)</a><xsl:text> </xsl:text></xsl:if>
          <xsl:if test="$interactive = 'true'"><a href="teamchat://comment?formid={$fid}">Comment</a></xsl:if>
        </div>
      </xsl:if>
    </div>
  </xsl:template>

  <xsl:template match="fields">
    <xsl:variable name="value" select="$m/*[name() = current()/name]"/>
    <div class="row">
      <span class="label"><xsl:value-of select="label"/>: </span>
      <xsl:choose>
        <xsl:when test="link = 'phone'"><a href="tel:{$value}"><xsl:value-of select="$value"/></a><xsl:text> </xsl:text><a href="sms:{$value/@u}">SMS</a></xsl:when>
        <xsl:when test="link = 'email'"><a href="mailto:{$value/@u}?subject={$m/displayname/@u}"><xsl:value-of select="$value"/></a></xsl:when>
        <xsl:when test="link = 'web'"><a href="{$value}"><xsl:value-of select="$value"/></a><xsl:text> </xsl:text><a href="teamchat://web?url={$value/@u}&amp;title={label/@u}">Open here</a></xsl:when>
        <xsl:otherwise><xsl:value-of select="$value"/></xsl:otherwise>
      </xsl:choose>
    </div>
  </xsl:template>

  <xsl:template match="media[starts-with(mtype, 'image') or mtype = 'file']">
    <div class="row">
      <a href="teamchat://download?fileUrl={fileUrl/@u}&amp;fileName={fileName/@u}&amp;fileMime={fileMime/@u}&amp;fileId={fileId/@u}&amp;caption={caption/@u}">
        <xsl:choose>
          <xsl:when test="mtype = 'file'"><xsl:value-of select="fileName"/></xsl:when>
          <xsl:when test="string(preview)"><img src="{preview}"/></xsl:when>
          <xsl:otherwise><img src="{fileUrl}"/></xsl:otherwise>
        </xsl:choose>
      </a>
      <div><xsl:value-of select="caption"/></div>
    </div>
  </xsl:template>

  <xsl:template match="media[mtype = 'contact']">
    <xsl:for-each select="contacts">
      <div class="row"><a href="teamchat://contact?json={pl/@u}"><xsl:value-of select="name"/></a></div>
    </xsl:for-each>
  </xsl:template>

  <xsl:template match="media[mtype = 'location']">
    <div class="row"><a href="https://maps.google.com/maps?q={location}"><xsl:value-of select="locname"/></a> (<xsl:value-of select="lat"/>, <xsl:value-of select="lng"/>)</div>
  </xsl:template>

  <xsl:template match="media"/>
</xsl:stylesheet>
