#!/bin/sh
# Builds the linked resource apk: assets (SQL databases, deflated modules), aapt2 compile and link
# with the ids of the committed R.java. Usage: resources.sh <basedir> <outdir>
set -e
B=$1; A=$2
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$A"; mkdir -p "$A/assets"
awk -v pkg=com.allavan.rastherandroid -f "$B/src/build/r-to-stable-ids.awk" \
	"$B/src/main/java/com/allavan/rastherandroid/R.java" > "$A/stable-ids.txt"
cp -r "$B/src/main/assets/." "$A/assets/"
for s in "$B"/src/main/sql/*.sql; do
	sqlite3 "$A/assets/$(basename "$s" .sql).db" < "$s"
done
if [ -d "$B/src/main/modules" ]; then
	mkdir -p "$A/assets/tointernal/Atec"
	for m in "$B"/src/main/modules/*.xml; do
		pigz -z -c "$m" > "$A/assets/tointernal/Atec/$(basename "$m" .xml).atec"
	done
fi
aapt2 compile --dir "$B/src/main/res" -o "$A/compiled.zip"
aapt2 link -o "$A/resources.ap_" -I "$FW" --manifest "$B/src/main/AndroidManifest.xml" \
	-A "$A/assets" --stable-ids "$A/stable-ids.txt" "$A/compiled.zip"
# Every linked resource must be one that R.java names, with R.java's number: aapt2 silently
# numbers the others.
aapt2 dump resources "$A/resources.ap_" | awk '/^ *resource 0x/ { print "com.allavan.rastherandroid:" $3 " = " $2 }' \
	| sort > "$A/linked-ids.txt"
extra=$(sort "$A/stable-ids.txt" | comm -13 - "$A/linked-ids.txt")
if [ -n "$extra" ]; then echo "aapt2 ids not in R.java:"; echo "$extra"; exit 1; fi
