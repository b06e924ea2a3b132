# Run by the build (exec-maven-plugin): unpacks the AndroidX AARs onto the class path, compiles
# the resources with Debian's aapt into target/app.ap_ and R.java, and builds the libconceal stand-in.
set -e
cd target
mkdir -p classes gen
s= p=
for a in aar/*.aar; do
  d=${a%.aar}
  mkdir -p $d
  (cd $d && jar xf ../../$a)
  (cd classes && jar xf ../$d/classes.jar)
  [ -d $d/res ] && s="$s -S $d/res"
  p=$p:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
find aar -path '*/res/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/' {} +
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $s \
  -I /usr/share/android-framework-res/framework-res.apk -J gen --extra-packages ${p#:} -F app.ap_
gcc -shared -fPIC -o libconceal.so ../stubs/conceal/conceal.c
