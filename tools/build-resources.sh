#!/usr/bin/env bash
# Builds the app's resources with Debian's aapt (aapt1, Android 10) and puts the unpacked aars on the classpath.
# Run by Maven in generate-sources, after the aars are copied into target/aars/<artifact>.aar.
#  - each aar's classes.jar goes into target/classes (target/test-classes for the test-only aars);
#  - each aar's res is copied to target/aar-res/<artifact>, with <id name=".."/> rewritten for aapt1;
#  - aapt writes R.java for the app and the aar packages, and target/jubilar.apk (the resources Robolectric reads);
#  - com/android/tools/test_config.properties tells Robolectric where they are.
set -euo pipefail
FRAMEWORK_RES="$1"
ROOT="$(cd "$(dirname "$0")/.." && pwd)"
T="$ROOT/target"
TEST_ONLY="monitor espresso-idling-resource"
# androidx/recyclerview/R.java and androidx/cardview/R.java are the project's own (ids pinned in res/values/public.xml)
OWN_R="androidx.recyclerview androidx.cardview"

mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/aar-res"
stamp="$T/aar-res/.stamp"
res_args=()
packages=()
for file in "$T"/aars/*.aar; do
  name="$(basename "$file" .aar)"
  aar="$T/aars/$name"
  [ -d "$aar" ] || unzip -qo "$file" -d "$aar"
  dest="$T/classes"
  case " $TEST_ONLY " in *" $name "*) dest="$T/test-classes" ;; esac
  if [ ! -e "$stamp" ]; then
    [ -f "$aar/classes.jar" ] && unzip -qqo "$aar/classes.jar" -d "$dest"
    if [ -d "$aar/res" ]; then
      rm -rf "$T/aar-res/$name" && cp -r "$aar/res" "$T/aar-res/$name"
      find "$T/aar-res/$name" -name '*.xml' -path '*/values*' -exec \
        sed -i -E 's#<id name="([^"]+)"[^>]*/>#<item type="id" name="\1"/>#g' {} +
    fi
  fi
  case " $TEST_ONLY " in *" $name "*) continue ;; esac
  if [ -d "$T/aar-res/$name" ] && [ -n "$(ls -A "$T/aar-res/$name")" ]; then
    res_args+=(-S "$T/aar-res/$name")
    pkg="$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)"
    case " $OWN_R " in *" $pkg "*) ;; *) packages+=("$pkg") ;; esac
  fi
done
touch "$stamp"

extra="$(IFS=:; echo "${packages[*]}")"
aapt package -f -m --auto-add-overlay \
  -M "$ROOT/src/main/AndroidManifest.xml" \
  -S "$ROOT/src/main/res" "${res_args[@]}" \
  -I "$FRAMEWORK_RES" \
  -J "$T/generated-sources/r" \
  --extra-packages "$extra" \
  -F "$T/jubilar.apk"

mkdir -p "$T/assets"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$T/jubilar.apk
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_merged_assets=$T/assets
android_custom_package=lv.welritor.jubilar
EOF
