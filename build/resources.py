#!/usr/bin/env python3
"""Build step run by Maven (generate-sources): unpacks the libraries' AARs, compiles the app's and
the libraries' resources with Debian's aapt (v1), and writes what the compilers and Robolectric need.

  target/aar/<lib>/          each AAR unpacked; classes.jar and libs/*.jar go into target/classes
                             (androidx.test AARs, which only Robolectric uses, into target/test-classes)
  target/aar-res/<lib>/      its res/, rewritten where aapt v1 refuses the aapt2 form (see patch())
  target/resources.ap_       the compiled resources and manifest, as an APK
  target/generated-sources/aar-r/   one R class per library package, with the ids of the compiled table
  target/test-classes/com/android/tools/test_config.properties   tells Robolectric where all this is

The app's own R.java (src/main/java) stays as committed; res/values/public.xml pins its ids.
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

def unpack(aars, target):
    libs = []
    for name in sorted(os.listdir(aars)):
        if not name.endswith(".aar"):
            continue
        stem = name[:-4]
        out = os.path.join(target, "aar", stem)
        if not os.path.isdir(out):
            with zipfile.ZipFile(os.path.join(aars, name)) as z:
                z.extractall(out)
        classes = os.path.join(target, "test-classes" if stem.startswith("androidx.test") else "classes")
        jars = [os.path.join(out, "classes.jar")]
        libs_dir = os.path.join(out, "libs")
        if os.path.isdir(libs_dir):
            jars += [os.path.join(libs_dir, j) for j in os.listdir(libs_dir) if j.endswith(".jar")]
        for jar in jars:
            if os.path.isfile(jar):
                with zipfile.ZipFile(jar) as z:
                    # Kotlin finds top-level functions through META-INF/*.kotlin_module.
                    z.extractall(classes, [n for n in z.namelist()
                                           if not n.startswith("META-INF/") or n.endswith(".kotlin_module")])
        manifest = open(os.path.join(out, "AndroidManifest.xml"), encoding="utf-8").read()
        package = re.search(r'package="([^"]+)"', manifest).group(1)
        libs.append((stem, out, package))
    return libs


def qualifier_api(dirname):
    m = re.search(r"-v(\d+)$", dirname)
    return int(m.group(1)) if m else 0


def patch(src, dst, macros):
    """Copies one library's res/ into a form aapt v1 (framework API 29) accepts."""
    for dirname in sorted(os.listdir(src)):
        # API 30+ qualified folders use framework names that API 29 does not have.
        if qualifier_api(dirname) >= 30:
            continue
        os.makedirs(os.path.join(dst, dirname), exist_ok=True)
        for fname in os.listdir(os.path.join(src, dirname)):
            s, d = os.path.join(src, dirname, fname), os.path.join(dst, dirname, fname)
            if not fname.endswith(".xml"):
                shutil.copyfile(s, d)
                continue
            text = open(s, encoding="utf-8").read()
            if dirname.startswith("values"):
                text = re.sub(r"<id name=\"([^\"]+)\"\s*/>", r'<item type="id" name="\1"/>', text)
                text = re.sub(r"<macro [^>]*>.*?</macro>", "", text, flags=re.S)
                text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                              r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
                # Framework attributes may be referenced in a styleable, not declared again with a format.
                text = re.sub(r'<attr format="[^"]*" (name="android:[^"]+")', r"<attr \1", text)
                text = re.sub(r'\s*<attr name="android:lStar"\s*/>', "", text)
            else:
                # aapt v1 wants an id created where it is first used.
                text = re.sub(r'"@id/', '"@+id/', text)
            text = re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], text)
            open(d, "w", encoding="utf-8").write(text)


def collect_macros(res_dirs):
    macros = {}
    for res in res_dirs:
        for dirname in os.listdir(res):
            if not dirname.startswith("values"):
                continue
            for fname in os.listdir(os.path.join(res, dirname)):
                text = open(os.path.join(res, dirname, fname), encoding="utf-8").read()
                for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text):
                    macros[name] = value.strip()
    return macros


def read_symbols(path):
    """R.txt lines: '<java type> <res type> <name> <value>'."""
    symbols = {}
    for line in open(path, encoding="utf-8"):
        parts = line.split(" ", 3)
        if len(parts) == 4:
            symbols[(parts[1], parts[2])] = (parts[0], parts[3].strip())
    return symbols


def write_library_r(libs, app_symbols, out_dir):
    shutil.rmtree(out_dir, ignore_errors=True)
    by_package = {}
    for stem, path, package in libs:
        r_txt = os.path.join(path, "R.txt")
        if os.path.isfile(r_txt):
            by_package.setdefault(package, set()).update(read_symbols(r_txt))
    for package, wanted in by_package.items():
        types = {}
        for res_type, name in sorted(wanted):
            found = app_symbols.get((res_type, name))
            if found is None and name.endswith("_android_lStar"):
                # android:lStar is unknown at API 29; the library reads it from app:lStar's slot.
                found = app_symbols.get((res_type, name.replace("_android_lStar", "_lStar")))
            if found is None:
                continue
            java_type, value = found
            types.setdefault(res_type, []).append(f"    public static {java_type} {name} = {value};")
        body = "".join(f"  public static final class {t} {{\n" + "\n".join(fields) + "\n  }\n"
                       for t, fields in sorted(types.items()))
        folder = os.path.join(out_dir, *package.split("."))
        os.makedirs(folder, exist_ok=True)
        with open(os.path.join(folder, "R.java"), "w", encoding="utf-8") as f:
            f.write(f"package {package};\n\npublic final class R {{\n{body}}}\n")


def main():
    basedir, target, framework = (os.path.abspath(a) for a in sys.argv[1:4])
    libs = unpack(os.path.join(target, "aars"), target)
    lib_res = [os.path.join(path, "res") for _, path, _ in libs if os.path.isdir(os.path.join(path, "res"))]
    macros = collect_macros(lib_res)
    patched = []
    for stem, path, _ in libs:
        res = os.path.join(path, "res")
        if os.path.isdir(res) and os.listdir(res):
            dst = os.path.join(target, "aar-res", stem)
            shutil.rmtree(dst, ignore_errors=True)
            patch(res, dst, macros)
            patched.append(dst)

    manifest = os.path.join(basedir, "src", "main", "AndroidManifest.xml")
    apk = os.path.join(target, "resources.ap_")
    gen = os.path.join(target, "aapt")
    os.makedirs(gen, exist_ok=True)
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
               "-M", manifest, "-I", framework, "-F", apk, "-J", gen, "--output-text-symbols", gen,
               "-S", os.path.join(basedir, "src", "main", "res")]
    for res in patched:
        command += ["-S", res]
    subprocess.run(command, check=True)

    write_library_r(libs, read_symbols(os.path.join(gen, "R.txt")),
                    os.path.join(target, "generated-sources", "aar-r"))

    config = os.path.join(target, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w", encoding="utf-8") as f:
        f.write(f"android_resource_apk={apk}\nandroid_merged_manifest={manifest}\n"
                "android_custom_package=com.altenor.printer.connector\n")


if __name__ == "__main__":
    main()
