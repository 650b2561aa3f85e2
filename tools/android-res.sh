#!/usr/bin/env bash
# Build step (generate-sources): unpacks the AARs that maven-dependency-plugin copied to
# <target>/aars, puts their classes on the class path (<target>/classes), links the app's and the
# AARs' resources with Debian's aapt into R.java and a resource package, writes the
# test_config.properties that Robolectric reads, and makes the servers' stand-in certificate.
set -euo pipefail
target=$1
password=$2
root=$(cd "$(dirname "$0")/.." && pwd)
aapt_bin=${AAPT:-aapt}
framework=/usr/share/android-framework-res/framework-res.apk

mkdir -p "$target/aar" "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
	name=$(basename "$aar" .aar)
	dir="$target/aar/$name"
	if [ ! -d "$dir" ]; then
		mkdir -p "$dir"
		unzip -q -o "$aar" -d "$dir"
		# The test runner's own AAR stays off the app's class path; surefire adds it to the tests'.
		case "$name" in androidx.test.*) ;; *) unzip -q -o "$dir/classes.jar" -d "$target/classes" ;; esac
	fi
	if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
		res_args+=(-S "$dir/res")
	fi
	if [ -s "$dir/R.txt" ]; then
		packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
	fi
done

extra=$(IFS=:; echo "${packages[*]}")
"$aapt_bin" package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" \
	-S "$root/src/main/res" "${res_args[@]}" -I "$framework" \
	-J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "$extra"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=com.obrara.lyratica
EOF

# The servers' stand-in answers under the app's host names (stubs/hosts maps them to this
# machine); the JVMs trust this certificate.
if [ ! -f "$target/standin.p12" ]; then
	names=$(awk '{for (i = 2; i <= NF; i++) printf "%sdns:%s", (n++ ? "," : ""), $i}' "$root/stubs/hosts")
	keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=standin \
		-ext "SAN=$names" -storetype PKCS12 -keystore "$target/standin.p12" \
		-storepass "$password" -keypass "$password" >/dev/null 2>&1
fi
