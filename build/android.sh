#!/usr/bin/env bash
# The Android resource step of the Maven build (run by exec-maven-plugin in generate-sources,
# after maven-dependency-plugin has copied every AAR into target/aar-files):
# - unpacks each AAR into target/aars and puts its classes.jar (and libs/*.jar) on the class path, in target/classes;
# - compiles src/main/res and every library's res/ with Debian's aapt (version 1) against
#   Debian's framework-res.apk into one resource package, target/fit.ap_, with an R class for
#   each library's package; the app keeps its own R.java, whose ids res/values/public.xml fixes;
# - writes com/android/tools/test_config.properties, by which Robolectric finds the manifest
#   and the resource package.
# aapt 1 and the API 29 framework refuse some newer library files; the copies in target/res-libs
# are adjusted, never the registry's files.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$(pwd)
T=$base/target
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "android.sh: aapt is missing (apt-get install aapt android-framework-res)" >&2; exit 1; }

mkdir -p "$T/classes" "$T/res-libs" "$T/test-classes/com/android/tools"
rm -rf "$T/generated-sources/aapt" && mkdir -p "$T/generated-sources/aapt"

res_args=()
pkgs=()
for aar in "$T"/aar-files/*.aar; do
    name=$(basename "$aar" .aar)
    d="$T/aars/$name/"
    if [ ! -d "$d" ] || [ "$aar" -nt "$d" ]; then
        rm -rf "$d" "$T/res-libs/$name.done" && mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    fi
    for jar in "$d"classes.jar "$d"libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$T/classes"
    done
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] || continue
    out="$T/res-libs/$name"
    if [ ! -f "$out.done" ]; then
        rm -rf "$out" && cp -r "$d/res" "$out"
        # Configurations past API 29 name framework resources this framework-res lacks.
        rm -rf "$out"/*-v3[0-9] "$out"/*-v3[0-9]-*
        # Attributes of API 31 and later (lStar) are unknown to the API 29 framework.
        { grep -rl 'lStar' "$out" || true; } | xargs -r sed -i -e '/<attr name="android:lStar"/d' \
            -e 's/ android:lStar="[^"]*"//; s/ app:lStar="[^"]*"//'
        # aapt 1 knows no <id> tag and no forward @id reference.
        { grep -rl '<id name=' "$out" || true; } | xargs -r sed -i -E 's|<id name="([^"]*)"[^/]*/>|<item name="\1" type="id"/>|g'
        { grep -rl '"@id/' "$out" --include='*.xml' || true; } | xargs -r sed -i 's|"@id/|"@+id/|g'
        touch "$out.done"
    fi
    res_args+=(-S "$out")
    pkgs+=("$pkg")
done

mkdir -p "$T/aapt-manifest"
sed 's/ android:foregroundServiceType="specialUse"//' "$base/src/main/AndroidManifest.xml" > "$T/aapt-manifest/AndroidManifest.xml"
extra=$(IFS=:; echo "${pkgs[*]}")
for try in 1 2 3 4 5 6 7 8; do
    if aapt package -f -m --auto-add-overlay --no-version-vectors \
        -M "$T/aapt-manifest/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
        -I "$FW" -F "$T/fit.ap_" -J "$T/generated-sources/aapt" \
        --extra-packages "$extra" 2> "$T/aapt.log"; then
        break
    fi
    # Drop each library line that aapt refuses (an attribute or item this aapt does not know),
    # then try again; errors in the app's own resources stop the build.
    fixed=0
    while IFS=: read -r file line _; do
        case "$file" in "$T/res-libs/"*) sed -i "${line}d" "$file"; fixed=1 ;; esac
    done < <(grep -E '^[^:]+:[0-9]+: error' "$T/aapt.log" | sort -t: -k1,1 -k2,2nr -u)
    if [ $fixed = 0 ]; then cat "$T/aapt.log" >&2; exit 1; fi
done
[ -f "$T/fit.ap_" ] || { cat "$T/aapt.log" >&2; exit 1; }
# android:lStar (API 31) was dropped from the styleables above; androidx.core still reads its index.
grep -rl 'int ColorStateListItem_lStar' "$T/generated-sources/aapt" | xargs -r sed -i -E \
    's/^( *)public static final int ColorStateListItem_lStar = ([0-9]+);/&\n\1public static final int ColorStateListItem_android_lStar = \2;/'
# The app's R class is the given src/main/java/com/solmetro/fit/R.java.
rm -f "$T/generated-sources/aapt/com/solmetro/fit/R.java"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$T/fit.ap_
android_custom_package=com.solmetro.fit
EOF
