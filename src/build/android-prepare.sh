#!/usr/bin/env bash
# Old-style Android build step, run by exec-maven-plugin in generate-sources.
#  1. unpacks every AAR listed by dependency:build-classpath (type aar) and explodes
#     its classes.jar (+ libs/*.jar) into target/classes (compile AARs) or
#     target/test-classes (AARs only the tests bring, e.g. androidx.test:monitor);
#  2. runs aapt once over the app's res/ plus every AAR's res/, writing R.java for the
#     app package and for each library package whose classes read their own R,
#     and the resource APK (resources.ap_) that Robolectric loads.
# Needs: bash, unzip, aapt + android-framework-res (Debian packages).
set -euo pipefail

build_dir=$1          # ${project.build.directory}
manifest=$2           # AndroidManifest.xml of the app
app_res=$3            # res/ of the app
framework_apk=$4      # /usr/share/android-framework-res/framework-res.apk
r_dir=$5              # where R.java files go
resource_apk=$6       # resources.ap_ for Robolectric

aar_dir=$build_dir/aar
classes=$build_dir/classes
test_classes=$build_dir/test-classes
rm -rf "$aar_dir" "$r_dir"
mkdir -p "$aar_dir" "$classes" "$test_classes" "$r_dir"

read_list() { tr ':' '\n' < "$1" | sed '/^$/d'; }
mapfile -t compile_aars < <(read_list "$build_dir/aar-compile.txt")
mapfile -t all_aars < <(read_list "$build_dir/aar-test.txt")

# unzip's exit code 11 means "a pattern matched nothing" (e.g. an AAR without res/)
unzip_some() { unzip -q -o "$@" || [ $? -eq 11 ]; }

explode() { # $1 = unpacked AAR dir, $2 = class output dir
  local jar
  for jar in "$1"/classes.jar "$1"/libs/*.jar; do
    [ -f "$jar" ] && unzip_some "$jar" -x 'META-INF/*' -d "$2"
  done
  return 0
}

res_args=(-S "$app_res")
packages=()
i=0
for aar in "${compile_aars[@]}"; do
  i=$((i + 1))
  dir=$aar_dir/$(printf %02d $i)-$(basename "$aar" .aar)
  mkdir -p "$dir"
  unzip_some "$aar" classes.jar 'libs/*' 'res/*' AndroidManifest.xml R.txt -d "$dir"
  explode "$dir" "$classes"
  if [ -d "$dir/res" ] && [ -n "$(find "$dir/res" -type f -print -quit)" ]; then
    res_args+=(-S "$dir/res")
  fi
  # a library needs an R class of its own package when its bytecode reads <pkg>/R$...
  if [ -s "$dir/R.txt" ] && [ -f "$dir/classes.jar" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    # (no grep -q: it exits early, unzip gets SIGPIPE and pipefail turns that into "no")
    if [ -n "$pkg" ] && unzip -p "$dir/classes.jar" | grep -aF "${pkg//.//}/R\$" > /dev/null; then
      packages+=("$pkg")
    fi
  fi
done

for aar in "${all_aars[@]}"; do
  case " ${compile_aars[*]} " in *" $aar "*) continue ;; esac
  dir=$aar_dir/test-$(basename "$aar" .aar)
  mkdir -p "$dir"
  unzip_some "$aar" classes.jar 'libs/*' -d "$dir"
  explode "$dir" "$test_classes"
done

extra=()
if [ ${#packages[@]} -gt 0 ]; then
  extra=(--extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)")
fi

cmd=(aapt package -f -m --auto-add-overlay --no-version-vectors
     -M "$manifest" -I "$framework_apk" "${res_args[@]}" "${extra[@]}"
     -J "$r_dir" -F "$resource_apk")
echo "${cmd[*]}" > "$build_dir/aapt-command.txt"
echo "[android-prepare] ${#compile_aars[@]} AARs, $(( ${#res_args[@]} / 2 )) -S dirs, ${#packages[@]} library R packages"
"${cmd[@]}"
