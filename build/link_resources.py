#!/usr/bin/env python3
"""Build step (generate-sources): puts each AAR's classes on the class path and links the
app's resources with the libraries' through Debian's aapt.

argv[1] is Maven's target folder; maven-dependency-plugin has copied the AARs to target/aars.
Writes target/classes (AAR classes), target/aar-res, target/generated-sources/r (the libraries'
R classes; the app's R is src/main/java/ir/welrenex/code/R.java) and target/resources.ap_.
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
COMPILE_ONLY = {"material.aar"}  # classes for javac only, no resources linked

target = sys.argv[1]
base = os.path.dirname(target)
classes = os.path.join(target, "classes")
res_root = os.path.join(target, "aar-res")
gen = os.path.join(target, "generated-sources", "r")
aars = os.path.join(target, "aars")
os.makedirs(classes, exist_ok=True)

packages = []
res_dirs = []
shutil.rmtree(res_root, ignore_errors=True)
for name in sorted(os.listdir(aars)):
    with zipfile.ZipFile(os.path.join(aars, name)) as aar:
        for entry in aar.namelist():
            if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                with aar.open(entry) as jar_file, zipfile.ZipFile(jar_file) as jar:
                    for member in jar.namelist():
                        if not member.endswith(".class") or os.path.exists(os.path.join(classes, member)):
                            continue
                        jar.extract(member, classes)
        if name in COMPILE_ONLY:
            continue
        names = aar.namelist()
        if not any(n.startswith("res/") and not n.endswith("/") for n in names):
            continue
        out = os.path.join(res_root, name[:-4])
        for entry in names:
            if entry.startswith("res/") and not entry.endswith("/"):
                aar.extract(entry, out)
        res_dirs.append(os.path.join(out, "res"))
        r_txt = aar.read("R.txt").decode() if "R.txt" in names else ""
        if r_txt.strip():
            manifest = aar.read("AndroidManifest.xml").decode()
            packages.append(re.search(r'package="([^"]+)"', manifest).group(1))

# aapt1 knows neither <id> outside <item> form nor android:lStar (API 31)
for res in res_dirs:
    for folder, _, files in os.walk(res):
        for f in files:
            if not (os.path.basename(folder).startswith("values") and f.endswith(".xml")):
                continue
            path = os.path.join(folder, f)
            text = open(path, encoding="utf-8").read()
            fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            fixed = re.sub(r'<id name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', fixed)
            fixed = "\n".join(l for l in fixed.split("\n") if 'name="android:lStar"' not in l)
            if fixed != text:
                open(path, "w", encoding="utf-8").write(fixed)

shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
       "-M", os.path.join(base, "src", "main", "AndroidManifest.xml"), "-I", FRAMEWORK,
       "-S", os.path.join(base, "src", "main", "res")]
for res in res_dirs:
    cmd += ["-S", res]
cmd += ["-J", gen, "-F", os.path.join(target, "resources.ap_"), "--extra-packages", ":".join(packages)]
subprocess.run(cmd, check=True)

# the app's R is the given source file; aapt's copy is not compiled
os.remove(os.path.join(gen, "ir", "welrenex", "code", "R.java"))
for folder, _, files in os.walk(gen):
    for f in files:
        path = os.path.join(folder, f)
        text = open(path, encoding="utf-8").read()
        fixed = re.sub(r"(ColorStateListItem = \{\s*0x010101a5, 0x0101031f,)", r"\1 0x01010647,", text)
        fixed = re.sub(r"ColorStateListItem_alpha = \d+", "ColorStateListItem_alpha = 3", fixed)
        fixed = re.sub(r"ColorStateListItem_android_alpha = \d+", "ColorStateListItem_android_alpha = 1", fixed)
        fixed = re.sub(r"ColorStateListItem_lStar = \d+", "ColorStateListItem_lStar = 4", fixed)
        if "ColorStateListItem_android_lStar" not in fixed and "ColorStateListItem_alpha" in fixed:
            fixed = fixed.replace("public static final int ColorStateListItem_alpha",
                                  "public static final int ColorStateListItem_android_lStar = 2;\n"
                                  "    public static final int ColorStateListItem_alpha")
        if fixed != text:
            open(path, "w", encoding="utf-8").write(fixed)
