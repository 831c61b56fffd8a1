cd target/aar && mkdir -p ../r
for a in *.aar; do unzip -qo $a -d ${a%.aar}; unzip -qo ${a%.aar}/classes.jar -d ../classes; done
sed -i 's/<id /<item type="id" /' */res/values/values.xml
c=../../node_modules/@capacitor/android/capacitor/src/main
aapt package -f -m --auto-add-overlay --non-constant-id -I /usr/share/android-framework-res/framework-res.apk \
  -M ../../src/main/AndroidManifest.xml -S ../../src/main/res -S $c/res $(printf ' -S %s' */res) -A $c/assets \
  -F ../resources.ap_ -J ../r --extra-packages com.getcapacitor.android:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' */AndroidManifest.xml | paste -sd:) &&
rm ../r/com/tordarix/rankkeepers/R.java
