#!/usr/bin/env bash
# Unpacks the app's AARs and makes R and the resource APK with Debian's aapt.
# Called by the Maven build (generate-sources) with the build directory and the project folder.
# - each main AAR's classes.jar and libs/*.jar go into target/classes (compile and test class path),
#   each test AAR's into target/test-classes;
# - aapt writes the app's R and one R per library package (same ids) into target/generated-sources/r,
#   and the resource APK that Robolectric loads (target/resources.ap_);
# - target/test-classes/com/android/tools/test_config.properties points Robolectric at them.
set -euo pipefail
target=$1
top=${2:-$(cd "$target/.." && pwd)}
framework=/usr/share/android-framework-res/framework-res.apk
x="$target/aar-x"
stamp="$target/aar-x.stamp"
list=$( (ls "$target"/aars/*/*.aar "$target"/test-aars/*/*.aar 2>/dev/null || true) | sort)
resources=( "$top/src/main/res" )
fresh=no
if [ -f "$stamp" ] && [ "$(cat "$stamp")" = "$list" ] && [ -f "$target/resources.ap_" ] &&
   [ -z "$(find "$top/src/main/res" "$top/src/main/AndroidManifest.xml" -newer "$stamp")" ]; then fresh=yes; fi
if [ $fresh = no ]; then
  rm -rf "$x" "$target/generated-sources/r"
  mkdir -p "$x" "$target/classes" "$target/test-classes" "$target/generated-sources/r"
  packages=()
  for kind in aars test-aars; do
    into="$target/classes"; [ "$kind" = test-aars ] && into="$target/test-classes"
    for aar in $(ls "$target/$kind"/*/*.aar 2>/dev/null || true); do
      d="$x/$kind/$(basename "$aar" .aar)"
      mkdir -p "$d" && unzip -q -o "$aar" -d "$d"
      for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        # An empty classes.jar (KMP root artifacts) makes unzip complain; that is not a failure.
        [ -f "$jar" ] && { unzip -qq -o "$jar" -d "$into" 2>/dev/null || true; }
      done
      if [ "$kind" = aars ] && [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        # aapt v1 reads neither <id name=…/> in values files nor android:lStar (API 31; framework-res is 29).
        find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' -e '/android:lStar/d' {} +
        resources+=( "$d/res" )
        packages+=( "$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)" )
      fi
    done
  done
  args=()
  for r in "${resources[@]}"; do args+=( -S "$r" ); done
  extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
  # framework-res (API 29) lacks the camera and microphone service types: aapt gets a copy of the
  # manifest without them; Robolectric reads the manifest itself.
  mkdir -p "$target/aapt"
  sed -E 's/ android:foregroundServiceType="(microphone|camera)[^"]*"//' "$top/src/main/AndroidManifest.xml" > "$target/aapt/AndroidManifest.xml"
  aapt package -f -m --auto-add-overlay --non-constant-id -M "$target/aapt/AndroidManifest.xml" -I "$framework" \
    "${args[@]}" --extra-packages "$extra" -J "$target/generated-sources/r" -F "$target/resources.ap_"
  echo "$list" > "$stamp"
fi
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.selbelor.meet
PROPS
