#!/usr/bin/env bash
# The Android steps plain Maven lacks, run by pom.xml in generate-sources:
# - the classes of every AAR go to target/classes (test-only AARs to target/test-classes);
# - the app's and the AARs' resources are compiled by Debian's aapt into target/aapt/resources.ap_
#   (which Robolectric reads), with the libraries' R classes in target/generated-sources/aapt.
# The committed R.java files (the app's, cardview's, play core-common's, turbo's) are not generated again.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aapt" "$t/generated-sources/aapt" "$t/aar-res"
mkdir -p "$t/aar" "$t/aapt" "$t/generated-sources/aapt" "$t/aar-res" "$t/classes" "$t/test-classes"

list() { tr ':' '\n' < "$1" | sed '/^$/d' | sort -u; }
list "$t/aar-main.txt" > "$t/aar/main.list"
list "$t/aar-test.txt" | comm -13 "$t/aar/main.list" - > "$t/aar/test.list"

ids="$t/aar-res/ids/values"
mkdir -p "$ids"
packages=()
resdirs=()
unpack() { # $1: list of AAR files, $2: folder their classes go to
    while read -r aar; do
        name=$(basename "$aar" .aar)
        dir="$t/aar/$name"
        [ -d "$dir" ] || { mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"; }
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$2"; fi
        done
        if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
            res="$t/aar-res/$name"
            mkdir -p "$res"
            for folder in "$dir"/res/*; do
                # aapt v1 knows API 29: folders for API 30 and above are left out.
                [[ $(basename "$folder") =~ -v(3[0-9]|[4-9][0-9])($|-) ]] || cp -r "$folder" "$res/"
            done
            find "$res" -name '*.xml' -path '*values*' -exec sed -i -E \
                -e 's/(<attr name="android:[^"]*")[^>]*format="[^"]*"/\1/g' \
                -e 's/<attr format="[^"]*" (name="android:)/<attr \1/g' \
                -e 's/<id name="([^"]*)"/<item type="id" name="\1"/g' {} +
            resdirs+=(-S "$res")
        fi
        if [ -s "$dir/R.txt" ]; then
            package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
            case "$package" in
                androidx.cardview|com.google.android.play.corecommon) ;;
                *) packages+=("$package") ;;
            esac
        fi
    done < "$1"
}
unpack "$t/aar/main.list" "$t/classes"
unpack "$t/aar/test.list" "$t/test-classes"

# Material uses ids before their @+id: every id of the AARs' R.txt is declared up front.
{
    echo '<resources>'
    cat "$t"/aar/*/R.txt | awk '$2 == "id" { print "<item type=\"id\" name=\"" $3 "\"/>" }' | sort -u
    echo '</resources>'
} > "$ids/ids.xml"

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
    -S src/main/res "${resdirs[@]}" -S "$t/aar-res/ids" -A src/main/assets \
    --extra-packages "$extra" -J "$t/generated-sources/aapt" -F "$t/aapt/resources.ap_"
rm -f "$t/generated-sources/aapt/com/welvolia/malo/R.java"
