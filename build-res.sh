# Unpacks the support-library AARs, links res/ with aapt into R.java and target/resources.ap_,
# and tells Robolectric where the manifest and resources are.
set -e
T=${1:-target}
pk=""; res=""
for a in $T/aar/*.aar; do
  d=$T/aars/$(basename $a .aar); rm -rf $d; mkdir -p $d; unzip -q -o $a -d $d
  case $(basename $a) in *monitor-*) out=$T/test-classes;; *) out=$T/classes;; esac
  mkdir -p $out; [ -f $d/classes.jar ] && unzip -q -o $d/classes.jar -d $out -x 'META-INF/*'
  [ -d "$d/res" ] && res="$res -S $d/res"
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)
  [ -n "$p" ] && [ -d "$d/res" ] && pk="$pk:$p"
done
aapt package -f -m --auto-add-overlay --non-constant-id --extra-packages "${pk#:}" -M src/main/AndroidManifest.xml -S src/main/res $res -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.zalrebex.teamchatsdk
P
