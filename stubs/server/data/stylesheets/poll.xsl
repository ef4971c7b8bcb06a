<?xml version="1.0" encoding="UTF-8"?>
<!--
  A poll: the question (ques), one vote link per option (options/val) with its count of votes
  (mresps/resp/data/resp), the voters' details and the comments. A vote is posted at once
  (teamchat://post) as {"type":"meta","formid","action":"respond","resp":option}.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8" indent="no"/>
  <xsl:param name="formid"/>
  <xsl:param name="interactive" select="'true'"/>

  <xsl:variable name="m" select="/msg/msg"/>
  <xsl:variable name="fid">
    <xsl:choose>
      <xsl:when test="string($formid)"><xsl:value-of select="$formid"/></xsl:when>
      <xsl:otherwise><xsl:value-of select="$m/formid"/></xsl:otherwise>
    </xsl:choose>
  </xsl:variable>
  <xsl:variable name="votes" select="$m/mresps/resp[action != 'comment']"/>
  <xsl:variable name="comments" select="$m/mresps/resp[action = 'comment']"/>

  <xsl:template match="/">
    <div class="chatlet">
      <style>.chatlet{font-family:sans-serif;font-size:14px}.title{font-weight:bold;color:#2a7d4f}.option,.reply{margin:4px 0}.count{float:right;color:#777}a{color:#2a7d4f}</style>
      <div class="title"><xsl:value-of select="$m/displayname"/></div>
      <xsl:if test="$m/latestAction = 'expired'"><div class="count">Closed</div></xsl:if>
      <p><xsl:value-of select="$m/ques"/></p>
      <xsl:for-each select="$m/options[normalize-space(val)]">
        <div class="option">
          <xsl:choose>
            <xsl:when test="$interactive = 'true'">
              <a href="teamchat://post?type=meta&amp;formid={$fid}&amp;action=respond&amp;resp={val/@u}"><xsl:value-of select="val"/></a>
            </xsl:when>
            <xsl:otherwise><xsl:value-of select="val"/></xsl:otherwise>
          </xsl:choose>
          <span class="count"><xsl:value-of select="count($votes[data/resp = current()/val])"/></span>
        </div>
      </xsl:for-each>
      <xsl:if test="$votes">
        <div class="option"><a href="teamchat://detail?type=poll&amp;formid={$fid}&amp;path=mresps.resp">Votes (<xsl:value-of select="count($votes)"/>)</a></div>
      </xsl:if>
      <xsl:for-each select="$comments[position() = last()]">
        <div class="reply"><b><xsl:value-of select="userName"/></b>: <xsl:value-of select="data/text"/></div>
      </xsl:for-each>
      <div class="option">
        <xsl:if test="$comments"><a href="teamchat://comments?type=poll&amp;formid={$fid}">Comments (<xsl:value-of select="count($comments)"/>)</a><xsl:text> </xsl:text></xsl:if>
        <xsl:if test="$interactive = 'true'"><a href="teamchat://comment?formid={$fid}">Comment</a></xsl:if>
      </div>
    </div>
  </xsl:template>
</xsl:stylesheet>
