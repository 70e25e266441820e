#!/usr/bin/env bash
# Runs at Maven's initialize phase, after copy-dependencies: puts the AARs' classes on the class
# paths, makes R and the resource apk with Debian's aapt, and builds the native stand-ins of stubs/.
set -euo pipefail
jdk=$1
t=target
mkdir -p $t/classes $t/test-classes $t/aar/x $t/generated-sources/r $t/native
res=() pkgs=()
for aar in $t/aar/test/*.aar; do
  name=$(basename "$aar" .aar) x=$t/aar/x/$name
  out=$t/test-classes; [ -e "$t/aar/main/$name.aar" ] && out=$t/classes
  rm -rf "$x"; unzip -qo "$aar" -d "$x"
  for jar in "$x"/classes.jar "$x"/libs/*.jar; do [ -e "$jar" ] && unzip -qo "$jar" -d $out; done
  if [ -d "$x/res" ]; then
    # Debian's aapt wants ids as items and has no android:lStar
    find "$x/res" -name '*.xml' -path '*values*' -exec sed -i -E 's|<id name="([^"]*)"/>|<item type="id" name="\1"/>|g; /<attr name="android:lStar"\/>/d' {} +
    res+=(-S "$x/res")
  fi
  [ -s "$x/R.txt" ] && pkgs+=($(sed -nE 's/.*package="([^"]+)".*/\1/p' "$x/AndroidManifest.xml"))
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
  -J $t/generated-sources/r -F $t/resources.ap_
gcc=(gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" stubs/llama_stub.c -lm)
"${gcc[@]}" -DJALRAREN_LLAMA -o $t/native/libjalraren_llama.so
"${gcc[@]}" -o $t/native/libllama-jni.so
