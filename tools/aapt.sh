#!/usr/bin/env bash
# Unpacks the AARs (their classes go into the build's classes folder), then makes R for the app and for the support packages from src/main/res and the unpacked AARs' res
# (Debian's aapt), the resource APK that Robolectric reads, and Robolectric's test_config.properties.
# Usage: tools/aapt.sh <project dir> <build dir>
set -euo pipefail
base="$1"; target="$2"
framework=/usr/share/android-framework-res/framework-res.apk
gen="$target/generated-sources/r"
classes="$target/classes"
mkdir -p "$classes"
while IFS= read -r aar; do
  dir="$target/aar/${aar#"$target/aar-files/"}"; dir="${dir%.aar}"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"; (cd "$dir" && jar xf "$aar")
  fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && (cd "$classes" && jar xf "$jar")
  done
done < <(find "$target/aar-files" -name '*.aar' | sort)
mkdir -p "$gen" "$target/test-classes/com/android/tools"
res_args=(-S "$base/src/main/res")
while IFS= read -r dir; do
  [ -n "$(ls -A "$dir")" ] && res_args+=(-S "$dir")
done < <(find "$target/aar" -type d -name res -prune | sort)
extra=android.support.asynclayoutinflater:android.support.compat:android.support.coordinatorlayout
extra+=:android.support.coreui:android.support.coreutils:android.support.customview:android.support.design
extra+=:android.support.drawerlayout:android.support.fragment:android.support.graphics.drawable
extra+=:android.support.loader:android.support.slidingpanelayout:android.support.swiperefreshlayout
extra+=:android.support.transition:android.support.v7.appcompat:android.support.v7.cardview
extra+=:android.support.v7.recyclerview:android.support.v7.viewpager
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" \
  -I "$framework" -J "$gen" -F "$target/resources.ap_" --extra-packages "$extra"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=br.com.jaltezo.trabalhador
PROPS
