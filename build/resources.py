"""Build step (run by the pom): unpacks the AARs' classes beside the app's classes, and compiles the app's
and the libraries' resources with aapt into R classes and the resource package that Robolectric reads.

Arguments: aapt, framework-res.apk, the folder of AARs, the R source folder, the build folder.
"""
import io, os, re, shutil, subprocess, sys, zipfile

aapt, framework, aar_dir, gen_dir, target = sys.argv[1:6]
classes = os.path.join(target, "classes")
work = os.path.join(target, "aar-res")
os.makedirs(classes, exist_ok=True)
shutil.rmtree(work, ignore_errors=True)
res_dirs, packages = [], []
for name in sorted(os.listdir(aar_dir)):
    with zipfile.ZipFile(os.path.join(aar_dir, name)) as aar:
        entries = aar.namelist()
        if "classes.jar" in entries:
            with zipfile.ZipFile(io.BytesIO(aar.read("classes.jar"))) as jar:
                for entry in jar.namelist():
                    out = os.path.join(classes, entry)
                    if not entry.endswith("/") and not os.path.exists(out):
                        os.makedirs(os.path.dirname(out), exist_ok=True)
                        with open(out, "wb") as f:
                            f.write(jar.read(entry))
        # A library whose code reads its own R gets its resources and an R class in its package.
        if "R.txt" in entries and aar.read("R.txt").strip():
            manifest = aar.read("AndroidManifest.xml").decode()
            packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
            res = os.path.join(work, name)
            for entry in entries:
                if entry.startswith("res/") and not entry.endswith("/"):
                    path = aar.extract(entry, res)
                    if "/values" in entry:
                        # This aapt knows ids only in their <item type="id"> form, and its platform
                        # (Android 10) has no android:lStar.
                        with open(path) as f:
                            text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item name="\1" type="id"/>', f.read())
                            text = re.sub(r'<attr name="android:lStar"\s*/>', "", text)
                        with open(path, "w") as f:
                            f.write(text)
            if os.path.isdir(os.path.join(res, "res")):
                res_dirs.append(os.path.join(res, "res"))

out_dir = os.path.join(target, "robolectric")
os.makedirs(out_dir, exist_ok=True)
os.makedirs(gen_dir, exist_ok=True)
apk = os.path.join(out_dir, "resources.ap_")
manifest = os.path.abspath("src/main/AndroidManifest.xml")
command = [aapt, "package", "-f", "-m", "--auto-add-overlay", "-M", manifest, "-I", framework,
           "-S", os.path.abspath("src/main/res"), "-J", gen_dir, "-F", apk,
           "--extra-packages", ":".join(packages)]
for res in res_dirs:
    command += ["-S", res]
subprocess.run(command, check=True)
config = os.path.join(out_dir, "com", "android", "tools")
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, "test_config.properties"), "w") as f:
    f.write(f"android_resource_apk={apk}\nandroid_merged_manifest={manifest}\n"
            "android_custom_package=es.valbelor.bikeradar\n")
