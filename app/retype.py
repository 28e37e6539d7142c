#!/usr/bin/env python3
"""Moves the anim type to type id 0x01, where R.java has it, and attr to 0x04.

aapt v1 insists that type 0x01 of a package is attr ("First type is not attr!"), while the app's
committed R.java numbers anim resources 0x7f01xxxx. aapt.sh therefore pins the anim resources at
0x7f04xxxx (same entry numbers) and attr at 0x7f01xxxx; this script then swaps the two type ids in
the compiled resources (resources.arsc and every compiled XML file of the .ap_) and in the library
R classes that aapt generated.
Usage: retype.py <resources.ap_> <generated R sources dir>
"""
import os, re, struct, sys, zipfile

A, B = 0x01, 0x04


def swap_word(w):
    if w >> 24 == 0x7f and (w >> 16) & 0xff in (A, B):
        return (w & 0xff00ffff) | ((B if (w >> 16) & 0xff == A else A) << 16)
    return w


def swap_words(buf, start, end):
    for p in range(start, end - 3, 4):
        (w,) = struct.unpack_from('<I', buf, p)
        s = swap_word(w)
        if s != w:
            struct.pack_into('<I', buf, p, s)


def swap_type_names(buf, pool):
    # Type id N is named by string N-1 of the package's type string pool: swap those two offsets.
    offsets = pool + struct.unpack_from('<H', buf, pool + 2)[0]
    a, b = offsets + 4 * (A - 1), offsets + 4 * (B - 1)
    oa, ob = struct.unpack_from('<I', buf, a)[0], struct.unpack_from('<I', buf, b)[0]
    struct.pack_into('<I', buf, a, ob)
    struct.pack_into('<I', buf, b, oa)


def walk(buf, pos, end):
    while pos < end:
        ctype, hsize, size = struct.unpack_from('<HHI', buf, pos)
        if ctype == 0x0001:                      # string pool: text, left alone
            pass
        elif ctype in (0x0002, 0x0003):          # table, XML document: walk the children
            walk(buf, pos + hsize, pos + size)
        elif ctype == 0x0200:                    # package
            swap_type_names(buf, pos + struct.unpack_from('<I', buf, pos + 268)[0])
            walk(buf, pos + hsize, pos + size)
        elif ctype in (0x0201, 0x0202):          # type, type spec: the id byte, then the entries
            if buf[pos + 8] in (A, B):
                buf[pos + 8] = B if buf[pos + 8] == A else A
            if ctype == 0x0201:
                swap_words(buf, pos + struct.unpack_from('<I', buf, pos + 16)[0], pos + size)
        else:                                    # XML resource map and nodes
            swap_words(buf, pos + hsize, pos + size)
        pos += size


def main(apk, gen):
    tmp = apk + '.tmp'
    with zipfile.ZipFile(apk) as src, zipfile.ZipFile(tmp, 'w') as dst:
        for info in src.infolist():
            data = src.read(info)
            if info.filename == 'resources.arsc' or info.filename.endswith('.xml'):
                data = bytearray(data)
                walk(data, 0, len(data))
            dst.writestr(info, bytes(data))
    os.replace(tmp, apk)
    hexid = re.compile(r'0x7f0([%d%d])([0-9a-f]{4})' % (A, B))
    for root, _, files in os.walk(gen):
        for f in files:
            path = os.path.join(root, f)
            text = open(path).read()
            new = hexid.sub(lambda m: '0x7f0%d%s' % (B if int(m.group(1)) == A else A, m.group(2)), text)
            if new != text:
                open(path, 'w').write(new)


if __name__ == '__main__':
    main(sys.argv[1], sys.argv[2])
