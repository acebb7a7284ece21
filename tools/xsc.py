#!/usr/bin/env python3
"""xsc: assembles the game's script sources into XSE0 0.8 scripts and packs them into .pak archives
(as ScriptVm.loadScript and Archive.open read them). Python 3, standard library only.

Rebuild every archive, from the project root:   python3 tools/xsc.py
It first checks itself against a known-good script and archive (selftest), then turns each source
tools/scripts/<path>.xs into the script /<path>.x and writes the archive that path maps to:
  tools/scripts/beginx/main.xs  -> /beginx/main.x, entry /beginx/main.x in src/main/resources/beginx.pak
  tools/scripts/npc/bigmap.xs   -> /npc/bigmap.x,  entry /npc/bigmap.x  in src/main/resources/npc.pak
  tools/scripts/map/m1/m1.xs    -> /map/m1/m1.x,   entry /m1/m1.x       in src/main/resources/map/m1.pak

Source language: one statement a line; '#' starts a comment.
  func NAME                     starts a function (no parameters, no locals)
  LABEL:                        a jump target
  nop                           opcode 6 with two 0s; begin every entry function with it: a host
                                call that starts another script may skip that script's first step
  end                           host call endScript; end every entry function with it: a plain
                                return leaves the thread running
  pause MS | exit N             opcode 31 sleeps MS ms (the keyword shadows the host function
                                pause, which sleeps the same way); opcode 32 pauses the thread
                                (resume goes on) and ignores N
  jmp L                         opcode 19
  je|jne|jg|jl|jge|jle A B L    jump to L when A = != > < >= <= B (A is $r, @var or a literal)
  mov|add|sub|mul|div|mod A B   A = B, A += B ... (A is $r or @var)
  cat A B                       opcode 16: appends B's text to the text in A
  NAME ARG ...                  host call: pushes the ARGs in order, then CALLHOST NAME
                                (NAME must be in GameController.scriptFunctionNames)
ARG: 12 or -1 (an int), "text" (JSON string escapes), $r (the result register, set by host
functions that answer), @name (a global slot, one per name).
"""
import json
import os
import re
import struct
import sys

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
SRC = os.path.join(ROOT, 'tools', 'scripts')
OUT = os.path.join(ROOT, 'src', 'main', 'resources')
NAMES = os.path.join(ROOT, 'src', 'main', 'java', 'unnamed', 'GameController.java')
# keyword: (opcode, operand count); a jump's last operand is a label
OPS = {'mov': (0, 2), 'add': (1, 2), 'sub': (2, 2), 'mul': (3, 2), 'div': (4, 2), 'mod': (5, 2),
       'jmp': (19, 1), 'je': (20, 3), 'jne': (21, 3), 'jg': (22, 3), 'jl': (23, 3), 'jge': (24, 3),
       'jle': (25, 3), 'pause': (31, 1), 'exit': (32, 1), 'cat': (16, 2)}


def utf(s):
    """DataOutputStream.writeUTF: a u16 length, then modified UTF-8 of the UTF-16 units."""
    u, b = s.encode('utf-16-be'), bytearray()
    for i in range(0, len(u), 2):
        c = u[i] << 8 | u[i + 1]
        if 0 < c < 0x80:
            b.append(c)
        elif c < 0x800:
            b += bytes([0xC0 | c >> 6, 0x80 | c & 0x3F])
        else:
            b += bytes([0xE0 | c >> 12, 0x80 | c >> 6 & 0x3F, 0x80 | c & 0x3F])
    return struct.pack('>H', len(b)) + bytes(b)


def host_names():
    """The registered host names (GameController.scriptFunctionNames), or None without the file."""
    if not os.path.exists(NAMES):
        return None
    text = open(NAMES, encoding='utf-8').read()
    block = text[text.index('scriptFunctionNames = {'):]
    return set(re.findall(r'"(\w+)"', block[:block.index('}')]))


def assemble(text, known=None):
    """Compiles one source text to the bytes of an XSE0 0.8 script."""
    code, funcs, labels, strings, hosts, globs = [], [], {}, [], [], []

    def idx(table, v):
        if v not in table:
            table.append(v)
        return table.index(v)

    def arg(t):
        if t.startswith('"'):
            return (2, idx(strings, json.loads(t)))
        if t == '$r':
            return (8, 0)
        if t.startswith('@'):
            return (3, idx(globs, t))
        return (0, int(t))

    for n, line in enumerate(text.splitlines(), 1):
        toks = re.findall(r'"(?:[^"\\]|\\.)*"|[^\s"]+', line)
        toks = toks[:next((i for i, t in enumerate(toks) if t.startswith('#')), len(toks))]
        if not toks:
            continue
        op, a = toks[0], toks[1:]
        try:
            if op == 'func' and len(a) == 1:
                funcs.append((len(code), a[0]))
            elif op.endswith(':') and not a:
                labels[op[:-1]] = len(code)
            elif op == 'nop' and not a:
                code.append((6, [(0, 0), (0, 0)]))
            elif op == 'end' and not a:
                code.append((30, [(7, idx(hosts, 'endScript'))]))
            elif op in OPS:
                opcode, count = OPS[op]
                if len(a) != count:
                    raise ValueError('%s takes %d operands' % (op, count))
                jump = op.startswith('j')
                code.append((opcode, [arg(x) for x in a[:count - jump]] + [(5, a[-1])] * jump))
            elif re.match(r'\w+$', op) and (known is None or op in known):
                code += [(26, [arg(x)]) for x in a] + [(30, [(7, idx(hosts, op))])]
            else:
                raise ValueError('unknown statement or host function: ' + op)
        except ValueError as e:
            raise ValueError('line %d: %s' % (n, e))
    if not funcs:
        raise ValueError('no function')
    names = [name for _, name in funcs]
    main = names.index('main') if 'main' in names else 0
    out = utf('XSE0') + bytes([0, 8])
    out += struct.pack('>iiBiBii', 0, len(globs), 'main' in names, main, 0, 0, len(code))
    for opcode, operands in code:
        out += bytes([opcode, len(operands)])
        for t, v in operands:
            if t == 5:
                if v not in labels:
                    raise ValueError('unknown label: ' + v)
                v = labels[v]
            out += bytes([t]) + struct.pack('>i', v)
    out += struct.pack('>i', len(strings)) + b''.join(utf(s) for s in strings)
    out += struct.pack('>i', len(funcs))
    out += b''.join(struct.pack('>iBi', entry, 0, 0) + utf(name) for entry, name in funcs)
    return out + struct.pack('>i', len(hosts)) + b''.join(utf(h) for h in hosts)


def jhash(s):
    """Java String.hashCode of an ASCII name, as an unsigned 32-bit value."""
    h = 0
    for c in s:
        h = (31 * h + ord(c)) & 0xFFFFFFFF
    return h


def pack(entries):
    """Builds a .pak from (entry name, bytes) pairs: each entry at its hash slot, probing forward."""
    n, slots = len(entries), [None] * len(entries)
    for name, data in entries:
        if not name.isascii():
            raise ValueError('entry names must be ASCII: ' + name)
        h = jhash(name.upper())
        if any(s and s[0] == h for s in slots):
            raise ValueError('hash collision: ' + name)
        s = (h & 0x7FFFFFFF) % n
        while slots[s]:
            s = (s + 1) % n
        slots[s] = (h, data)
    out = b'RC\x01\x01' + struct.pack('>iii', 16, 16 + 16 * n, n)
    out += b''.join(struct.pack('>I', h) for h, _ in slots)
    offset = 0
    for _, data in slots:
        out += struct.pack('>iii', offset, len(data), 0)
        offset += len(data)
    return out + b''.join(data for _, data in slots)


def archive_of(path):
    """(archive path, entry name) of a script path, as ScriptVm.loadScript maps them."""
    parts = [p for p in path.split('/') if p]
    if parts[0].endswith('map'):
        return '/map/%s.pak' % parts[1], path[4:]
    return '/%s.pak' % parts[0], path


def selftest():
    """A known-good 82-byte main.x and the 114-byte beginx.pak holding it, byte for byte."""
    x = bytes.fromhex('0004585345300008' '00000000' '00000000' '01' '00000000' '00' '00000000'
                      '00000002' '1e010700000000' '20010000000000' '00000000' '00000001' '00000000'
                      '00' '00000000' '00046d61696e' '00000001' '0009635f746f436f766572')
    assert assemble('func main\nc_toCover\nexit 0\n', host_names()) == x and len(x) == 82
    p = pack([('/beginx/main.x', x)])
    assert p == bytes.fromhex('52430101000000100000002000000001' '1c61b2b4' '000000000000005200000000') + x
    assert len(p) == 114


def main():
    selftest()
    known, paks = host_names(), {}
    for d, _, files in sorted(os.walk(SRC)):
        for f in sorted(files):
            if f.endswith('.xs'):
                src = os.path.join(d, f)
                path = '/' + os.path.relpath(src, SRC).replace(os.sep, '/')[:-3] + '.x'
                try:
                    data = assemble(open(src, encoding='utf-8').read(), known)
                except ValueError as e:
                    sys.exit('%s: %s' % (src, e))
                pak, entry = archive_of(path)
                paks.setdefault(pak, []).append((entry, data))
    for pak, entries in sorted(paks.items()):
        dest = os.path.join(OUT, pak[1:])
        os.makedirs(os.path.dirname(dest), exist_ok=True)
        with open(dest, 'wb') as f:
            f.write(pack(entries))
        print('%s: %s' % (pak, ', '.join('%s (%d bytes)' % (e, len(d)) for e, d in entries)))


if __name__ == '__main__':
    main()
