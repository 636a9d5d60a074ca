#!/usr/bin/env python3
"""Prepares the Android side of the Maven build with Debian's aapt.

Usage: android-resources.py LIBS_DIR R_SOURCES_DIR [RESOURCE_APK]

LIBS_DIR holds main/ and test/, the AARs and jars that Maven copied. This script
- merges the classes of main/ (each AAR's classes.jar and libs/*.jar, each jar) into LIBS_DIR/classes.jar,
  and those of test/ into LIBS_DIR/test-classes.jar;
- copies each AAR's res/ into LIBS_DIR/res/ with the changes that aapt v1 needs (see build-notes);
- runs aapt once over src/main/res and all of them, writing R.java for the app and every library package
  into R_SOURCES_DIR and the resource APK into LIBS_DIR/resources.ap_;
- writes com/android/tools/test_config.properties under LIBS_DIR/test-config for Robolectric.
It does nothing when its inputs have not changed since the last run.
"""
import hashlib
import os
import re
import shutil
import subprocess
import sys
import zipfile

FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
APP_PACKAGE = 'info.evromex.atag'
ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
APP_RES = os.path.join(ROOT, 'src/main/res')
MANIFEST = os.path.join(ROOT, 'src/main/AndroidManifest.xml')
ASSETS = os.path.join(ROOT, 'src/main/assets')


def inputs_digest(*bases):
    h = hashlib.sha256(open(__file__, 'rb').read())
    paths = [MANIFEST]
    for base in bases:
        for d, _, files in os.walk(base):
            paths += [os.path.join(d, f) for f in files]
    for p in sorted(paths):
        if os.path.exists(p):
            st = os.stat(p)
            h.update(f'{p}:{st.st_size}:{st.st_mtime_ns}\n'.encode())
    return h.hexdigest()


def merge_jars(sources, target):
    """Writes one jar with the classes of every source (jar paths or (aar, inner path) pairs)."""
    seen = set()
    with zipfile.ZipFile(target, 'w', zipfile.ZIP_DEFLATED) as out:
        for jar in sources:
            with zipfile.ZipFile(jar) as z:
                for name in z.namelist():
                    if name.endswith('/') or name in seen or name.startswith('META-INF/'):
                        continue
                    seen.add(name)
                    out.writestr(name, z.read(name))


def extract_aar_jars(aar, workdir):
    jars = []
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == 'classes.jar' or (name.startswith('libs/') and name.endswith('.jar')):
                path = os.path.join(workdir, os.path.basename(aar) + '-' + name.replace('/', '_'))
                with open(path, 'wb') as f:
                    f.write(z.read(name))
                jars.append(path)
    return jars


def aar_package(aar):
    with zipfile.ZipFile(aar) as z:
        manifest = z.read('AndroidManifest.xml').decode('utf-8')
    return re.search(r'package="([^"]+)"', manifest).group(1)


LOCALE = re.compile(r'^([a-z]{2,3}|b\+.*)$')


def keep_folder(name):
    quals = name.split('-')[1:]
    for q in quals:
        m = re.match(r'^v(\d+)$', q)
        if m and int(m.group(1)) > 29:
            return False
    # Translations are not needed for the build or the tests.
    return not (quals and LOCALE.match(quals[0]))


def fix_styleable(block):
    body = block.group(2)
    seen = set()

    def attr(m):
        text = m.group(0)
        name = re.search(r'name="([^"]+)"', text).group(1)
        if name == 'android:lStar':
            name = 'android_lStar'
            text = '<attr name="android_lStar" format="float"/>'
        if name in seen:
            return ''
        seen.add(name)
        if name.startswith('android:'):
            text = re.sub(r'\s+format="[^"]*"', '', text)
        return text

    body = re.sub(r'<attr\b[^>]*?/>|<attr\b[^>]*?>.*?</attr>', attr, body, flags=re.S)
    return block.group(1) + body + block.group(3)


def sanitize_values(text, macros):
    text = re.sub(r'<macro\b[^>]*>.*?</macro>\s*', '', text, flags=re.S)
    text = re.sub(r'<id name="([^"]+)"\s*(/>|></id>)', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<item name="android:lStar"[^>]*>.*?</item>\s*', '', text, flags=re.S)
    text = re.sub(r'(<declare-styleable\b[^>]*>)(.*?)(</declare-styleable>)', fix_styleable, text, flags=re.S)
    text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
    return text


def copy_res(aar, target):
    with zipfile.ZipFile(aar) as z:
        names = [n for n in z.namelist() if n.startswith('res/') and not n.endswith('/')]
        macros = {}
        for n in names:
            if n.startswith('res/values/') and n.endswith('.xml'):
                for m in re.finditer(r'<macro name="([^"]+)">(.*?)</macro>', z.read(n).decode('utf-8'), re.S):
                    macros[m.group(1)] = m.group(2).strip()
        for n in names:
            folder = n.split('/')[1]
            if not keep_folder(folder):
                continue
            data = z.read(n)
            if n.endswith('.xml'):
                text = data.decode('utf-8')
                for k, v in macros.items():
                    text = text.replace('@macro/' + k, v)
                text = re.sub(r'\s+android:lStar="[^"]*"', '', text)
                if folder.startswith('values'):
                    text = sanitize_values(text, macros)
                if folder.startswith('layout'):
                    text = text.replace('"@id/', '"@+id/')
                data = text.encode('utf-8')
            path = os.path.join(target, n[len('res/'):])
            os.makedirs(os.path.dirname(path), exist_ok=True)
            with open(path, 'wb') as f:
                f.write(data)


def prepare_libraries(libs):
    stamp = os.path.join(libs, 'stamp')
    digest = inputs_digest(os.path.join(libs, 'main'), os.path.join(libs, 'test'))
    if os.path.exists(stamp) and open(stamp).read() == digest:
        return
    work = os.path.join(libs, 'work')
    res_root = os.path.join(libs, 'res')
    for d in (work, res_root):
        shutil.rmtree(d, ignore_errors=True)
        os.makedirs(d)

    for kind, target in (('main', 'classes.jar'), ('test', 'test-classes.jar')):
        folder = os.path.join(libs, kind)
        jars = []
        for f in sorted(os.listdir(folder)):
            path = os.path.join(folder, f)
            jars += extract_aar_jars(path, work) if f.endswith('.aar') else [path]
        merge_jars(jars, os.path.join(libs, target))

    main_dir = os.path.join(libs, 'main')
    for f in sorted(os.listdir(main_dir)):
        if f.endswith('.aar'):
            copy_res(os.path.join(main_dir, f), os.path.join(res_root, f[:-4]))
    shutil.rmtree(work, ignore_errors=True)
    with open(stamp, 'w') as f:
        f.write(digest)


def main(libs, r_dir, apk=None):
    prepare_libraries(libs)
    stamp = os.path.join(r_dir, 'stamp')
    digest = inputs_digest(APP_RES, ASSETS)
    if os.path.exists(stamp) and open(stamp).read() == digest:
        return
    shutil.rmtree(r_dir, ignore_errors=True)
    os.makedirs(r_dir)
    res_args, packages = [], []
    main_dir = os.path.join(libs, 'main')
    for f in sorted(os.listdir(main_dir)):
        if f.endswith('.aar'):
            packages.append(aar_package(os.path.join(main_dir, f)))
            target = os.path.join(libs, 'res', f[:-4])
            if os.path.isdir(target):
                res_args += ['-S', target]

    default_apk = apk is None
    apk = apk or os.path.join(libs, 'resources.ap_')
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', MANIFEST, '-S', APP_RES] + res_args
    cmd += ['--extra-packages', ':'.join(sorted(set(packages) - {APP_PACKAGE})), '-I', FRAMEWORK,
            '-J', r_dir, '-F', apk]
    if os.path.isdir(ASSETS):
        cmd += ['-A', ASSETS]
    subprocess.run(cmd, check=True)

    if default_apk:
        config = os.path.join(libs, 'test-config/com/android/tools')
        os.makedirs(config, exist_ok=True)
        with open(os.path.join(config, 'test_config.properties'), 'w') as f:
            f.write(f'android_resource_apk={apk}\n'
                    f'android_merged_manifest={MANIFEST}\n'
                    f'android_merged_assets={ASSETS}\n'
                    f'android_custom_package={APP_PACKAGE}\n')
    with open(stamp, 'w') as f:
        f.write(digest)


if __name__ == '__main__':
    main(*sys.argv[1:4])
