#!/usr/bin/env python3
"""Android build step that Maven runs at generate-sources.

Unpacks the classes of each AAR that the dependency plugin copied (target/aars) onto the class
path, rewrites the libraries' res into a form that Debian's aapt (aapt1) reads, compiles them with
the app's res into target/resources.ap_ and the libraries' R classes, and writes the config by
which Robolectric finds the resources.
"""
import glob, io, os, re, shutil, subprocess, zipfile

TARGET = 'target'
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
NEWER_THAN_AAPT = re.compile(r'-v(\d+)$')


def unpack_classes(aar, into):
    for name in aar.namelist():
        if name == 'classes.jar' or (name.startswith('libs/') and name.endswith('.jar')):
            with zipfile.ZipFile(io.BytesIO(aar.read(name))) as jar:
                jar.extractall(into)


def rewrite(xml):
    xml = re.sub(r'<id\b([^>]*?)/>', r'<item type="id"\1/>', xml)
    xml = re.sub(r'<attr format="[^"]*" (name="android:)', r'<attr \1', xml)
    xml = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r'\1', xml)
    return re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                  r'<item name="\1" type="dimen" format="fraction">\2</item>', xml)


def copy_res(aar, into, r_txt):
    kept, dropped = set(), set()
    for name in aar.namelist():
        parts = name.split('/')
        if parts[0] != 'res' or len(parts) != 3 or not parts[2]:
            continue
        folder, file = parts[1], parts[2]
        level = NEWER_THAN_AAPT.search(folder)
        text = aar.read(name)
        colours = set()
        if folder.startswith('values'):
            colours = set(re.findall(rb'<color name="([^"]+)"', text))
        elif folder.startswith('color'):
            colours = {file.rsplit('.', 1)[0].encode()}
        if level and int(level.group(1)) > 29:
            dropped |= colours
            continue
        kept |= colours
        os.makedirs(os.path.join(into, folder), exist_ok=True)
        if folder.startswith('values'):
            text = rewrite(text.decode('utf-8')).encode('utf-8')
        with open(os.path.join(into, folder, file), 'wb') as out:
            out.write(text)
    ids = re.findall(r'^int id (\S+) ', r_txt, re.M)
    items = [f'<item type="id" name="{i}"/>' for i in ids]
    items += [f'<color name="{c.decode()}">#FF808080</color>' for c in sorted(dropped - kept)]
    os.makedirs(os.path.join(into, 'values'), exist_ok=True)
    with open(os.path.join(into, 'values', 'aapt_added.xml'), 'w') as out:
        out.write('<resources>\n' + '\n'.join(items) + '\n</resources>\n')


def main():
    main_aars = {os.path.basename(p) for p in glob.glob(f'{TARGET}/aars/main/*.aar')}
    shutil.rmtree(f'{TARGET}/res', ignore_errors=True)
    res_dirs, packages = [], []
    for path in sorted(glob.glob(f'{TARGET}/aars/test/*.aar')):
        file = os.path.basename(path)
        with zipfile.ZipFile(path) as aar:
            if file not in main_aars:
                unpack_classes(aar, f'{TARGET}/test-classes')
                continue
            unpack_classes(aar, f'{TARGET}/classes')
            names = aar.namelist()
            r_txt = aar.read('R.txt').decode() if 'R.txt' in names else ''
            if not r_txt.strip():
                continue
            manifest = aar.read('AndroidManifest.xml').decode()
            packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
            into = f'{TARGET}/res/{file[:-4]}'
            copy_res(aar, into, r_txt)
            res_dirs += ['-S', into]
    generated = f'{TARGET}/generated-sources/r'
    shutil.rmtree(generated, ignore_errors=True)
    os.makedirs(generated)
    subprocess.run(['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--non-constant-id',
                    '--extra-packages', ':'.join(packages), '-M', 'src/main/AndroidManifest.xml',
                    '-S', 'src/main/res', *res_dirs, '-I', FRAMEWORK, '-J', generated,
                    '-F', f'{TARGET}/resources.ap_'], check=True)
    # The committed R.java is the app's R.
    os.remove(f'{generated}/com/belsatec/agent/R.java')
    config = f'{TARGET}/test-classes/com/android/tools'
    os.makedirs(config, exist_ok=True)
    with open(f'{config}/test_config.properties', 'w') as out:
        out.write(f'android_resource_apk={os.path.abspath(TARGET)}/resources.ap_\n'
                  f'android_merged_manifest={os.path.abspath("src/main/AndroidManifest.xml")}\n'
                  'android_custom_package=com.belsatec.agent\n')


if __name__ == '__main__':
    main()
