#!/bin/bash
# Build step that Maven runs before compiling (see pom.xml). Puts each AAR's classes.jar on the class
# path by unpacking it into target/classes, and links the app's resources with those of the AARs
# through Debian's aapt into target/resources.ap_, which Robolectric loads. The given R.java stays;
# the R classes of the libraries are compiled from what aapt writes.
set -e
cd "$(dirname "$0")"
T=target
rm -rf $T/gen $T/res
mkdir -p $T/classes $T/gen $T/res
S=()
P=()
for a in $T/aar/*.aar; do
  d=$T/res/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d $T/classes; fi
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    # android:lStar (API 31) is missing from Debian's framework-res (API 29), so its uses are dropped;
    # <id> tags, which this aapt cannot read, are written as <item type="id">.
    grep -rlE 'android:lStar|<id ' "$d/res" | xargs -r sed -i -e '/android:lStar/d' -e 's/<id /<item type="id" /'
    S+=(-S "$d/res")
    P+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
  fi
done
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -m -J $T/gen --extra-packages "$(IFS=:; echo "${P[*]}")" -F $T/resources.ap_
rm -r $T/gen/com/dallanix
javac -nowarn -d $T/classes $(find $T/gen -name R.java)
