#!/bin/sh
# Unpacks the AARs Maven copied: their classes join the class path, their resources and R classes come from aapt.
set -e
t=target
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
if [ ! -f $t/aarx.done ]; then
  for f in $t/aar/*.aar; do n=$t/aarx/$(basename $f .aar); mkdir -p $n; unzip -qo $f -d $n; [ ! -f $n/classes.jar ] || unzip -qo $n/classes.jar -d $t/classes; done
  for f in $t/aar-test/*.aar; do n=$t/aarx-test/$(basename $f .aar); mkdir -p $n; unzip -qo $f -d $n; [ ! -f $n/classes.jar ] || unzip -qo $n/classes.jar -d $t/test-classes; done
  # Debian's aapt and framework-res (API 29) know neither <id name=.../> nor android:lStar.
  find $t/aarx -path '*/res/values*/*.xml' -exec sed -i -e '/"android:lStar"/d' -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' {} +
  touch $t/aarx.done
fi
pk=$(for m in $t/aarx/*/AndroidManifest.xml; do d=$(dirname $m); [ -s $d/R.txt ] && sed -n 's/.*package="\([^"]*\)".*/\1/p' $m | head -1; done | sort -u | paste -sd: -)
res=$(for d in $t/aarx/*/res; do [ -d $d ] && printf -- '-S %s ' $d; done)
aapt package -f -m --auto-add-overlay --non-constant-id -J $t/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages $pk -F $t/resources.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' $(pwd)/$t/resources.ap_ $(pwd)/src/main/AndroidManifest.xml > $t/test-classes/com/android/tools/test_config.properties
