#!/usr/bin/env python3
"""Writes every data file, sprite and placeholder image the game reads into src/main/resources.

Standard library only. Layouts follow the readers: GameWorld.run (item, mission, monster, mate,
string), GameUtils (sound), TileMap (layer), SpriteScene (sprite, scene), SpriteAnimation (.bin)
and Counters (script). Images are flat placeholders: each frame a filled (or hollow) box with a
1-px border, digit fonts with small pixel digits, sprite sheets transparent around their cells.
Run: python3 tools/make_resources.py   (from anywhere)
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


# ---------------------------------------------------------------- binary helpers (big-endian)

def u8(v): return struct.pack('>B', v & 0xFF)
def s16(v): return struct.pack('>h', v)
def u16(v): return struct.pack('>H', v)
def s32(v): return struct.pack('>i', v)
def s64(v): return struct.pack('>q', v)
def utf(s): b = s.encode('utf-8'); return u16(len(b)) + b          # readUTF (BMP text, no NUL)
def sa2(a): return u16(len(a)) + b''.join(s16(v) for v in a)          # TextUtil.readShortArray2
def stra(a): return u16(len(a)) + b''.join(utf(s) for s in a)         # TextUtil.readStringArray
def smat(rows): return u16(len(rows)) + b''.join(sa2(r) for r in rows)  # TextUtil.readShortMatrix


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


# ---------------------------------------------------------------- PNG

class Img:
    def __init__(self, w, h):
        self.w, self.h, self.p = w, h, bytearray(w * h * 4)

    def fill(self, x, y, w, h, rgb, a=255):
        for yy in range(max(0, y), min(self.h, y + h)):
            for xx in range(max(0, x), min(self.w, x + w)):
                i = (yy * self.w + xx) * 4
                self.p[i:i + 4] = bytes(((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255, a))

    def box(self, x, y, w, h, rgb, hollow=False):
        """A cell: flat fill (none if hollow) and a darker 1-px border."""
        if not hollow:
            self.fill(x, y, w, h, rgb)
        dark = ((rgb >> 1) & 0x7F7F7F)
        for (bx, by, bw, bh) in ((x, y, w, 1), (x, y + h - 1, w, 1), (x, y, 1, h), (x + w - 1, y, 1, h)):
            self.fill(bx, by, bw, bh, dark)

    def save(self, name):
        raw = b''.join(b'\0' + bytes(self.p[y * self.w * 4:(y + 1) * self.w * 4]) for y in range(self.h))
        chunk = lambda t, d: s32(len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xFFFFFFFF)
        write(name, b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', self.w, self.h, 8, 6, 0, 0, 0))
              + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def shade(rgb, i):
    """Frame i of a strip gets a slightly different shade, so frames can be told apart."""
    k = (i * 37) % 96 - 48
    return sum(max(0, min(255, ((rgb >> s) & 255) + k)) << s for s in (16, 8, 0))


def cells(name, cols, rows, cw, ch, rgb, hollow=False):
    """cols x rows frames of cw x ch, side by side (frame i at column i % cols, row i // cols)."""
    im = Img(cols * cw, rows * ch)
    for r in range(rows):
        for c in range(cols):
            im.box(c * cw, r * ch, cw, ch, shade(rgb, r * cols + c), hollow)
    im.save(name)


# Glyphs of the digit fonts, 3x5, in GameUtils.parseDigits order: 0-9, '/', '+', '-', -, -, '%'.
DIGITS = ['111101101101111', '010110010010111', '111001111100111', '111001111001111', '101101111001001',
          '111100111001111', '111100111101111', '111001001010010', '111101111101111', '111101111001111',
          '001001010100100', '000010111010000', '000000111000000', '000000000000000', '000000000000000',
          '101001010100101']


def font(name, gw, gh):
    """16 glyphs of gw x gh in a row, white, and the same row highlighted (yellow) below it."""
    im = Img(16 * gw, 2 * gh)
    sx, sy = max(1, (gw - 1) // 3), max(1, (gh - 1) // 5)
    ox, oy = (gw - 3 * sx) // 2, (gh - 5 * sy) // 2
    for row, rgb in ((0, 0xFFFFFF), (1, 0xFFE040)):
        for g, bits in enumerate(DIGITS):
            for k, b in enumerate(bits):
                if b == '1':
                    im.fill(g * gw + ox + (k % 3) * sx, row * gh + oy + (k // 3) * sy, sx, sy, rgb)
    im.save(name)


# ---------------------------------------------------------------- sprites (.bin and sprite.dat)

def frames_block(rects, parts, seqs, weight=1):
    """SpriteAnimation.readFrames: rects (x,y,w,h); part lists of (rect, flags, dx, dy); sequences
    of part-list indices. A reference is stored low byte first; bits 10+ hold the ticks the frame
    stays (Animation.update)."""
    ref = lambda v: bytes(((v | weight << 10) & 255, (v | weight << 10) >> 8))
    b = s32(len(rects)) + b''.join(s32(x) + s32(y) + s32(w) + s32(h) for x, y, w, h in rects)
    b += u8(len(parts)) + b''.join(b'\0\0' + u8(len(p)) + b''.join(s16(r) + s16(f) + s16(dx) + s16(dy)
                                                                   for r, f, dx, dy in p) for p in parts)
    b += u8(len(seqs)) + b''.join(b'\0' + u8(len(q)) + b''.join(ref(v) for v in q) + s16(0) + s16(0) for q in seqs)
    return b


def sheet(cols, rows, cw, ch, seqs, origin, weight):
    """cols x rows cells, one rect and one part list each; seqs list cell indices. The origin is
    where the sprite's position falls on a cell: 'feet' bottom centre, 'centre', 'top' top-left,
    'corner' bottom-right."""
    dx, dy = {'feet': (-(cw // 2), -ch), 'centre': (-(cw // 2), -(ch // 2)), 'top': (0, 0), 'corner': (-cw, -ch)}[origin]
    rects = [((i % cols) * cw, (i // cols) * ch, cw, ch) for i in range(cols * rows)]
    return frames_block(rects, [[(i, 0, dx, dy)] for i in range(len(rects))], seqs, weight)


def sheet_png(name, cols, rows, cw, ch, rgb, marks=None):
    """Every cell a box inset by 1 px (transparent around it); marks[i] puts a white dot on the
    side cell i faces (0 down, 1 up, 2 left, 3 right)."""
    im = Img(cols * cw, rows * ch)
    for i in range(cols * rows):
        x, y = (i % cols) * cw, (i // cols) * ch
        im.box(x + 1, y + 1, cw - 2, ch - 2, shade(rgb, i))
        if marks:
            mx, my = ((cw // 2 - 2, ch - 7), (cw // 2 - 2, 3), (3, ch // 2 - 2), (cw - 7, ch // 2 - 2))[marks[i]]
            im.fill(x + mx, y + my, 4, 4, 0xFFFFFF)
    im.save(name)


# Characters (Animation): sequences 0-3 stand facing down, up, left, right; 4-7 walk the same
# ways. Sequence q shows cells 2q and 2q+1; the dot marks the facing.
WALK = [[2 * q, 2 * q + 1] for q in range(8)]
WALK_MARKS = [(i // 2) % 4 for i in range(16)]
# Battle sprites: 0 idle, 1 hurt, 2 walk, then skill id + 3 (Collision ids 0-9, so up to 12).
# A skill plays 24 ticks, past the last hit tick of any skill.
BATTLE_SEQS = [[0, 1], [2, 3], [4, 5, 6, 7]] + [[(k % 4) + 4 * (1 + q % 3) for k in range(24)] for q in range(13)]

# .bin sprites: name: (cols, rows, cell w, cell h, colour, sequences, origin, ticks per frame)
BINS = {
    'k_map_sign': (4, 1, 6, 6, 0xFF3030, [[0], [1], [2, 0], [3]], 'centre', 3),   # 3 me, 2 target
    'k_tunshi': (4, 1, 18, 18, 0xC040C0, [[0, 1, 2, 3]], 'top', 2),               # devour icon
    'k_face': (8, 1, 16, 16, 0xFFFFA0, [[c, c + 1] * 3 for c in (0, 2, 4, 6)], 'feet', 2),  # ! ? ... heart
    'a_rolehead01': (2, 1, 48, 48, 0x4060C0, [[0, 1]], 'top', 4),
    'a_rolehead02': (2, 1, 48, 48, 0xE07090, [[0, 1]], 'top', 4),
    'a_rolehead03': (2, 1, 48, 48, 0x60C0C0, [[0, 1]], 'top', 4),
    'k_shanguang': (4, 1, 32, 32, 0xFFFFFF, [[0, 1, 2, 3, 2, 1]], 'feet', 1),
    'k_juqi': (4, 1, 40, 40, 0x80E0FF, [[0, 1, 2, 3], [3, 2, 1, 0]], 'feet', 2),
    'k_add1': (2, 1, 16, 10, 0x60FF60, [[0, 1] * 4], 'centre', 1),
    'k_select': (2, 1, 12, 12, 0xFFD000, [[0, 1]], 'corner', 3),
    'k_72': (3, 1, 16, 16, 0xFFD000, [[0], [1], [2]], 'corner', 3),
    'effect': (16, 1, 32, 32, 0xFFA040, [[q] * 6 for q in range(16)], 'feet', 1),
}
# Battle sprites: the hero per partner, and the enemies GameData.stageNames/enemySprites name.
BATTLE = {'zd-man1': 0x3050C0, 'zd-man2': 0x3080A0, 'zd-gw1': 0x806040, 'zd-gw2': 0x607040,
          'zd-gw3': 0x408040, 'zd-boss1': 0x902020, 'zd-boss2': 0x602090}

# Scene sprites: sprite.dat entry i is the sprite of actor kind i. (image, colour, sheet)
KINDS = [
    ('s_guai.png', 0x806040, 'walk'),     # 0 wandering monster (random battle on touch)
    ('s_hero.png', 0x3050C0, 'walk'),     # 1 lead, 叶问天
    ('s_xiaowei.png', 0xE07090, 'walk'),  # 2 小唯, party slot 1
    ('s_longnv.png', 0x60C0C0, 'walk'),   # 3 龙女, party slot 2
    ('s_npc.png', 0x909050, 'walk'),      # 4 villager
    ('s_tree.png', 0x207020, 'tall'),     # 5 drawn above the others
    ('s_box.png', 0xA07020, 'thing'),     # 6 chest, drawn below (red minimap dot)
    ('s_none.png', 0, 'none'),            # 7 invisible: entry point or trigger
    ('s_switch.png', 0x808080, 'switch'), # 8 switch: sequence 0 off, 1 on
    ('s_gate.png', 0xF0E060, 'thing'),    # 9 exit (minimap marker)
    ('s_elder.png', 0xB0B0B0, 'walk'),    # 10 elder
    ('s_boss.png', 0x902020, 'big'),      # 11 stage enemy on the map
    ('s_shop.png', 0x50A050, 'walk'),     # 12 merchant
    ('s_circle.png', 0x60A0FF, 'thing'),  # 13 spring, magic circle
]
SHEETS = {  # (cols, rows, cell w, cell h, sequences, origin, ticks, marks)
    'walk': (8, 2, 16, 24, WALK, 'feet', 3, WALK_MARKS),
    'big': (8, 2, 24, 32, WALK, 'feet', 3, WALK_MARKS),
    'tall': (1, 1, 48, 40, [[0]], 'feet', 1, None),
    'thing': (2, 1, 16, 16, [[0, 1]], 'feet', 4, None),
    'switch': (2, 1, 16, 16, [[0], [1]], 'feet', 1, None),
    'none': (1, 1, 16, 16, [[0]], 'feet', 1, None),
}
# Tile sheets, 4 x 2 tiles of 16: 0 ground, 1 wall, 2 path, 3 water, 4 floor, 5 rock, 6 grass, 7 flowers.
TILESETS = {'tiles.png': 0x70A040, 'shulin.png': 0x306020, 'shan.png': 0x605850}
# string.dat: tile sheets, then the scene sprite images (ids below 30).
STRINGS = list(TILESETS) + [k[0] for k in KINDS]


def make_sprites():
    for name, (cols, rows, cw, ch, rgb, seqs, origin, ticks) in BINS.items():
        write(name + '.bin', utf('/' + name) + sheet(cols, rows, cw, ch, seqs, origin, ticks))
        sheet_png(name + '.png', cols, rows, cw, ch, rgb)
    for name, rgb in BATTLE.items():
        write(name + '.bin', utf('/' + name) + sheet(4, 4, 32, 48, BATTLE_SEQS, 'feet', 1))
        sheet_png(name + '.png', 4, 4, 32, 48, rgb, [3 if name.startswith('zd-gw') or 'boss' in name else 2] * 16)
    entries = b''
    for img, rgb, kind in KINDS:
        cols, rows, cw, ch, seqs, origin, ticks, marks = SHEETS[kind]
        body = u16(STRINGS.index(img)) + sheet(cols, rows, cw, ch, seqs, origin, ticks)
        entries += s16(len(body)) + body
        if kind == 'none':
            Img(cw, ch).save(img)
        else:
            sheet_png(img, cols, rows, cw, ch, rgb, marks)
    write('sprite.dat', u16(len(KINDS)) + entries)
    for name, rgb in TILESETS.items():
        im = Img(64, 32)
        for t, c in enumerate((rgb, 0x604030, 0xC0A070, 0x3060C0, 0x909090, 0x404040, shade(rgb, 3), 0xD0D060)):
            im.box((t % 4) * 16, (t // 4) * 16, 16, 16, c)
        im.save(name)


# ---------------------------------------------------------------- images

IMAGES = {  # name: (cols, rows, cell w, cell h, colour, hollow)
    # title, map HUD, portraits, story pictures
    'k_99.png': (1, 1, 176, 208, 0x6B4A2A, False), 'k_03.png': (1, 1, 92, 38, 0xE0C080, True),
    'k_12.png': (1, 1, 18, 12, 0xE0C080, False), 'k_92.png': (1, 1, 16, 16, 0xFFD040, False),
    'i_94.png': (2, 1, 24, 20, 0x8080FF, False), 'i_99.png': (1, 1, 16, 16, 0x60A0FF, False),
    'i_45.png': (1, 1, 48, 56, 0x4060C0, False), 'i_44.png': (1, 1, 48, 56, 0xE07090, False),
    'i_43.png': (1, 1, 48, 56, 0x60C0C0, False), 'i_rolehead01.png': (1, 1, 48, 48, 0x4060C0, False),
    'i_rolehead02.png': (1, 1, 48, 48, 0xE07090, False), 'i_rolehead03.png': (1, 1, 48, 48, 0x60C0C0, False),
    'i_55.png': (1, 1, 120, 40, 0xFFD040, False),
    'cg1.png': (1, 1, 166, 110, 0x404080, False),
    'cg2.png': (1, 1, 166, 110, 0x804040, False), 'cg3.png': (1, 1, 166, 110, 0x408040, False),
    # status and shop screens (MenuRenderer.loadButtonImages); tabs: one cell per Dialog page
    'k_26.png': (1, 1, 40, 14, 0xFFD040, False), 'k_91.png': (2, 1, 10, 10, 0xFFD040, False),
    'k_07.png': (5, 1, 26, 16, 0xB09070, False), 'k_08.png': (5, 1, 26, 16, 0xFFE0A0, False),
    'k_14.png': (4, 1, 24, 14, 0xC0A080, False), 'k_15.png': (2, 1, 28, 12, 0xE07090, False),
    'k_01.png': (2, 2, 10, 10, 0xFFD040, False), 'k_98.png': (1, 1, 20, 20, 0xD0B890, False),
    'k_96.png': (1, 1, 9, 6, 0xA08060, False), 'k_95.png': (1, 1, 9, 4, 0xD0C0A0, False),
    'k_97.png': (1, 1, 9, 10, 0x806040, False), 'k_94.png': (2, 1, 8, 10, 0xFFD040, False),
    'k_93.png': (1, 1, 12, 23, 0xA08060, False), 'k_46.png': (1, 1, 16, 16, 0xFF4040, False),
    'k_40.png': (10, 1, 24, 24, 0xC0C0C0, False), 'k_41.png': (1, 1, 168, 22, 0x8A6A4A, False),
    'k_42.png': (3, 1, 36, 12, 0xFFE0A0, False), 'k_09.png': (2, 1, 62, 60, 0xC0A080, True),
    # battle (MenuRenderer.loadHeaderImages / loadAllImages, Roles)
    'i_35.png': (1, 1, 20, 60, 0x8A6A4A, False), 'i_36.png': (1, 1, 8, 60, 0x6A4A2A, False),
    'i_34.png': (1, 3, 90, 7, 0xE04040, False), 'i_20.png': (1, 1, 22, 22, 0xD0B890, False),
    'i_37.png': (1, 1, 6, 10, 0xA08060, False), 'i_47.png': (1, 1, 24, 24, 0xFFD040, False),
    'i_96.png': (1, 1, 40, 16, 0xA0A0A0, False), 'i_buqu.png': (1, 1, 20, 20, 0xFF8040, False),
    'k_loading.png': (2, 1, 40, 60, 0xC0A080, False), 'i_56.png': (2, 1, 32, 60, 0x8A6A4A, False),
    'i_52.png': (1, 1, 40, 50, 0x3050C0, False), 'i_51.png': (1, 1, 40, 50, 0xE07090, False),
    'i_50.png': (1, 1, 40, 50, 0x60C0C0, False), 'i_53.png': (1, 1, 60, 48, 0xC04040, False),
    'i_54.png': (1, 1, 60, 48, 0x4040C0, False), 'bat_0_2.png': (1, 1, 435, 280, 0x8A7050, False),
    'bat_1_1.png': (1, 1, 435, 140, 0x406030, False), 'bat_1_2.png': (1, 1, 145, 150, 0x204020, False),
    'k_win.png': (1, 1, 120, 40, 0xFFD040, False), 'k_lose.png': (1, 1, 120, 40, 0x808080, False),
    'k_cost.png': (1, 1, 140, 30, 0xC0A080, False),  # fits the gap above two 42 px choices at 208
    # battle tutorial (MenuScreen): panel frame tiled over 130 x 80, pointer
    'k_71.png': (1, 1, 130, 80, 0xFFE0A0, True), 'k_70.png': (1, 1, 12, 16, 0xFFD040, False),
    # icon strips: Collision.iconCount (8) skill icons + 2, GameData.itemIconFrames (9) item icons
    'k_skillicon.png': (10, 1, 20, 20, 0x4080C0, False), 'k_itemicon.png': (9, 1, 16, 16, 0x60A060, False),
}
# Splash logos: logo1 (SkillShop.showLogo) and the channel logos GamePayment names (2-8).
IMAGES.update({'logo%d.png' % n: (1, 1, 120, 60, shade(0x4070C0, n), False) for n in range(1, 9)})
# Digit fonts: (glyph width, glyph height) = the first two numbers of each font's metrics.
FONTS = {'i_24.png': (5, 7), 'k_05.png': (5, 8), 'i_97.png': (7, 9), 'i_98.png': (7, 9), 'i_48.png': (13, 15),
         'i_49.png': (8, 11), 'k_11.png': (7, 10), 'k_18.png': (3, 5)}


def make_images():
    for name, (cols, rows, cw, ch, rgb, hollow) in IMAGES.items():
        cells(name, cols, rows, cw, ch, rgb, hollow)
    for name, (gw, gh) in FONTS.items():
        font(name, gw, gh)
    world_map()


# The status screen's map (MenuRenderer.drawMapPanel draws the markers at Labels.markerPositions):
# a light square on each place and the roads between the scenes that lead into each other.
MAP_PLACES = ((70, 60), (30, 80), (55, 40), (95, 30), (120, 55))
MAP_ROADS = ((0, 1), (0, 2), (2, 3), (0, 4))


def world_map():
    im = Img(140, 110)
    im.box(0, 0, 140, 110, 0x9AB070)
    for a, b in MAP_ROADS:
        (x0, y0), (x1, y1) = MAP_PLACES[a], MAP_PLACES[b]
        n = max(abs(x1 - x0), abs(y1 - y0))
        for k in range(n + 1):
            im.fill(x0 + (x1 - x0) * k // n - 1, y0 + (y1 - y0) * k // n - 1, 2, 2, 0xC0A070)
    for x, y in MAP_PLACES:
        im.box(x - 5, y - 5, 10, 10, 0xE0D0A0)
    im.save('k_map.png')


# ---------------------------------------------------------------- sound.dat (type-0 MIDI clips)

def midi(notes, program, tempo=500000):
    """One track: tempo, program change, then (note, ticks) pairs at 96 ticks a quarter."""
    var = lambda v: bytes([0x80 | (v >> 7), v & 0x7F]) if v >= 0x80 else bytes([v])
    trk = b'\0\xFF\x51\x03' + tempo.to_bytes(3, 'big') + b'\0' + bytes([0xC0, program])
    for n, t in notes:
        trk += b'\0' + bytes([0x90, n, 90]) + var(t) + bytes([0x80, n, 0])
    trk += b'\0\xFF\x2F\0'
    return b'MThd' + s32(6) + u16(0) + u16(1) + u16(96) + b'MTrk' + s32(len(trk)) + trk


def make_sound():
    clips = [midi([(n, 96) for n in (60, 64, 67, 72, 67, 64, 62, 65, 69, 74, 69, 65)], 0),   # 0 title, map
             midi([(n, 48) for n in (57, 57, 60, 57, 62, 60, 57, 55) * 2], 48, 400000),       # 1 battle
             midi([(n, 192) for n in (72, 76, 79, 84)], 0)]                                    # 2 fanfare
    ends = [0]
    for c in clips:
        ends.append(ends[-1] + len(c))
    write('sound.dat', s32(len(ends)) + b''.join(s32(o) for o in ends) + b''.join(clips))


# ---------------------------------------------------------------- item, mission, monster, mate

# item.dat, one row per id, as GameData's header comment maps the columns:
# (name, slot, price, icon, power, attack, defense, hit, hp, mp, money %, exp %).
ITEMS = [
    ('木剑', 0, 0, 0, 2), ('铁剑', 0, 300, 0, 6, 1), ('青钢剑', 0, 800, 0, 12, 2), ('精钢剑', 0, 1500, 0, 20, 3),
    ('寒铁剑', 0, 2500, 0, 30, 4), ('赤焰剑', 0, 4000, 0, 42, 5, 10), ('玄冰剑', 0, 6000, 0, 55, 6, 0, 10),
    ('龙吟剑', 0, 9000, 0, 70, 8, 10, 10), ('青冥剑', 0, 13000, 0, 88, 10, 15, 15), ('轩辕剑', 0, 20000, 0, 110, 12, 30, 20),
    ('布衣', 1, 100, 1, 0, 0, 0, 0, 30), ('皮甲', 1, 400, 1, 0, 0, 0, 0, 80), ('锁子甲', 1, 1200, 1, 0, 0, 0, 0, 150),
    ('鳞甲', 1, 3000, 1, 0, 0, 0, 0, 250), ('金丝软甲', 1, 8000, 1, 0, 0, 0, 5, 400),
    ('布巾', 2, 100, 2, 0, 0, 0, 0, 0, 20), ('皮帽', 2, 400, 2, 0, 0, 0, 0, 0, 50), ('铁盔', 2, 1200, 2, 0, 0, 0, 0, 20, 90),
    ('玉冠', 2, 3000, 2, 0, 0, 0, 0, 40, 140), ('紫金冠', 2, 8000, 2, 0, 0, 0, 0, 60, 220),
    ('草鞋', 3, 100, 3, 0, 0, 0, 10), ('布靴', 3, 400, 3, 0, 0, 0, 20), ('皮靴', 3, 1200, 3, 0, 0, 0, 35),
    ('轻羽靴', 3, 3000, 3, 0, 0, 0, 50), ('踏云靴', 3, 8000, 3, 0, 0, 0, 70),
    ('铜戒指', 4, 300, 4, 0, 3), ('银手镯', 4, 1000, 4, 0, 0, 20), ('护身符', 4, 1500, 4, 0, 0, 0, 0, 50, 50),
    ('招财符', 4, 2000, 4, 0, 0, 0, 0, 0, 0, 20), ('玉佩', 4, 2000, 4, 0, 0, 0, 0, 0, 0, 0, 10),
] + [(n, -1, p, 7) for n, p in (('狼皮', 20), ('兽骨', 30), ('草药', 15), ('灵芝', 80), ('蛇胆', 60), ('铁矿石', 40))] + [
    ('金创药', -1, 50, 5)] + [(n, -1, p, 7) for n, p in (('妖丹', 150), ('虎皮', 120), ('熊掌', 150), ('鹿茸', 200),
                                                        ('人参', 300), ('雪莲', 400), ('朱果', 500), ('龙鳞', 800), ('凤羽', 800))] + [
    (n, -1, p, 8) for n, p in (('夜明珠', 1000), ('翡翠', 1200), ('金元宝', 2000))] + [('不屈意志', -1, 1000, 6)]
# Notes of wearables name their slot; the status and shop text box adds the bonuses after them.
SLOT_NOTES = ('兵器。', '衣甲。', '头饰。', '鞋子。', '饰物。')
NOTES = {-1: '可以卖给商人的材料。', 36: '战斗中服用，恢复生命。', 49: '主角阵亡时满血满气，原地复活。'}


def make_items():
    rows = [r + (0,) * (12 - len(r)) for r in ITEMS]
    notes = [NOTES.get(i, NOTES[-1]) if r[1] < 0 else SLOT_NOTES[r[1]] for i, r in enumerate(rows)]
    data = sa2([r[1] for r in rows]) + stra([r[0] for r in rows]) + sa2([r[2] for r in rows]) + stra(notes)
    write('item.dat', data + b''.join(sa2([r[3 + k] for r in rows]) for k in range(9)))


TASKS = [  # mission.dat: title, description, level, gold, exp (ItemInfo; script cmd 35 pays them)
    ('初入江湖', '击退竹林小屋外拦路的山贼。', 1, 50, 30),
    ('后山狼患', '受青石镇村长之托，除掉后山小路上的野狼王，再回镇上复命。', 3, 150, 120),
    ('落霞寻龙', '在落霞林中找到龙女，请她相助。', 5, 300, 250),
    ('黑风决战', '与龙女一同闯上黑风岭，击败黑风寨主。', 8, 500, 400),
]


def make_misc():
    e = sa2([])
    mission = stra([]) * 2 + e * 7 + stra([t[0] for t in TASKS]) + stra([t[1] for t in TASKS])
    mission += b''.join(sa2([t[k] for t in TASKS]) for k in (2, 3, 4)) + sa2([0] * len(TASKS)) * 2
    mission += stra([''] * len(TASKS)) + stra([]) * 2 + e * 5
    write('mission.dat', mission)
    # Enemy statics read by EntityRules: power at level 0, hp at level 0, power and hp per level,
    # hit spread %, miss %.
    write('monster.dat', b''.join(s16(v) for v in (14, 120, 6, 60, 10, 5)))
    write('mate.dat', b''.join(s16(0) for _ in range(14)) + utf('叶问天'))
    write('string.dat', s16(len(STRINGS)) + b''.join(utf(x) for x in STRINGS))


# ---------------------------------------------------------------- scenes

T = 16
B, I, E, A = 1, 2, 4, 8  # actor flags: blocking, interactive (turns to the lead), hasEvent, active


def px(tx, ty):
    """Actor position of tile (tx, ty): centre, 2 px above the bottom."""
    return tx * T + T // 2, ty * T + T - 2


class Scene:
    """A map (border walls, wall and water rects in tiles) and its actors:
    (name, kind, sequence, flags, tile x, tile y, links[, box w, box h in tiles])."""

    def __init__(self, index, tileset, cols, rows, walls, water, actors):
        self.index, self.tileset, self.cols, self.rows = index, tileset, cols, rows
        self.walls, self.water, self.actors = walls, water, actors

    def __getitem__(self, name):
        return [a[0] for a in self.actors].index(name)

    def pos(self, name):
        a = self.actors[self[name]]
        return px(a[4], a[5])

    def cam(self, name):
        """Camera target centring actor name on 176 x 208, clamped as updateCamera does."""
        x, y = self.pos(name)
        return max(3, min(x - 88, self.cols * T - 179)), max(3, min(y - 104, self.rows * T - 211))

    def cell(self, x, y):
        inside = lambda rects: any(x0 <= x < x0 + w and y0 <= y < y0 + h for x0, y0, w, h in rects)
        if x in (0, self.cols - 1) or y in (0, self.rows - 1) or inside(self.walls):
            return 1
        return 3 if inside(self.water) else 0

    def layer(self):
        """layer.dat record: sprite mask of the kinds present, tile sheet, size, two planes, and
        cell flags (0 free, -1 blocked: walls and water)."""
        cells_ = [self.cell(x, y) for y in range(self.rows) for x in range(self.cols)]
        over = [6 if c == 0 and (i * 13) % 41 == 0 else -1 for i, c in enumerate(cells_)]  # grass tufts
        mask = sum(1 << k for k in set(a[1] for a in self.actors))
        tid = STRINGS.index(self.tileset)
        return (s64(mask) + s64(0) + u8(tid) + u8(tid) + u16(self.cols) + u16(self.rows) + u8(T) + u8(T)
                + b''.join(s16(c) for c in cells_) + b''.join(s16(v) for v in over)
                + b''.join(u8(0 if c == 0 else -1) for c in cells_))

    def record(self):
        out = u16(len(self.actors))
        for a in self.actors:
            name, kind, seq, flags, tx, ty, links = a[:7]
            bw, bh = a[7:] or (1, 1)
            x, y = px(tx, ty)
            links = [SCRIPT_IDS[l] if isinstance(l, str) else l for l in links]
            out += s16(16 + 2 * len(links)) + u8(kind) + u8(seq) + u8(flags) + b'\0' + s16(x) + s16(y)
            out += s16(x - 8) + s16(y - 12) + s16(x - 8 + bw * T) + s16(y - 14 + bh * T) + b''.join(s16(l) for l in links)
        return out


# Actor 0 is the lead in every scene; 小唯 (kind 2) and 龙女 (kind 3) are in every scene so they
# can follow once party flags 1 and 2 are set. Entry points are inactive kind-7 actors (script
# command 19, p1); a scene's entry script hangs on a kind-7 trigger line the lead walks into
# right after arriving (Animation runs the script of a non-blocking event actor walked into); it
# also puts the scene's boss out of the way again once beaten, as a scene loads its actors afresh.
# Scenes follow Labels.sceneNames: 0 青石镇, 1 竹林小屋 (start), 2 后山小路, 3 落霞林, 4 黑风岭.
SCENES = [
    Scene(0, 'tiles.png', 26, 24, [(3, 3, 4, 2), (15, 3, 5, 2), (3, 17, 3, 3), (18, 15, 4, 3)], [(13, 16, 3, 2)], [
        ('hero', 1, 0, A, 12, 20, []), ('xw', 2, 0, 0, 12, 21, []), ('ln', 3, 0, 0, 11, 21, []),
        ('to1', 9, 0, A | E, 12, 1, ['s0_to1']), ('from1', 7, 0, 0, 12, 2, []),
        ('to2', 9, 0, A | E, 24, 11, ['s0_to2']), ('from2', 7, 0, 0, 23, 11, []),
        ('to4', 9, 0, A | E, 12, 22, ['s0_to4']), ('from4', 7, 0, 0, 12, 20, []),
        ('elder', 10, 0, A | B | I | E, 8, 7, ['s0_elder']), ('merchant', 12, 0, A | B | I | E, 17, 7, ['s0_merchant']),
        ('trainer', 4, 2, A | B | I | E, 6, 14, ['s0_trainer']), ('fortune', 4, 0, A | B | I | E, 20, 10, ['s0_fortune']),
        ('well', 8, 0, A | B | I, 10, 12, [0]), ('chest', 6, 0, A | E, 22, 20, ['s0_chest']),
        ('tree', 5, 0, A, 2, 9, []), ('tree2', 5, 0, A, 23, 4, []),
    ]),
    Scene(1, 'tiles.png', 20, 22, [(2, 2, 8, 1), (2, 2, 1, 6), (9, 2, 1, 6), (2, 7, 3, 1), (6, 7, 4, 1),
                                   (15, 16, 1, 5), (15, 16, 4, 1)], [(12, 9, 3, 2)], [
        ('hero', 1, 0, A, 5, 4, []), ('xw', 2, 0, A | B | I | E, 7, 4, ['s1_xiaowei']), ('ln', 3, 0, 0, 4, 5, []),
        ('door', 7, 0, A | E, 5, 7, ['s1_intro']), ('bandit', 11, 0, A, 17, 19, []),
        ('to0', 9, 0, A | E, 10, 20, ['s1_to0']), ('from0', 7, 0, 0, 10, 18, []),
        ('chest', 6, 0, A | E, 16, 4, ['s1_chest']), ('tree', 5, 0, A, 13, 13, []), ('tree2', 5, 0, A, 4, 15, []),
    ]),
    Scene(2, 'shulin.png', 28, 24, [(6, 4, 3, 3), (12, 12, 4, 2), (17, 2, 2, 7), (8, 19, 5, 2)], [(21, 9, 3, 2)], [
        ('hero', 1, 0, A, 2, 11, []), ('xw', 2, 0, 0, 2, 12, []), ('ln', 3, 0, 0, 2, 10, []),
        ('to0', 9, 0, A | E, 1, 11, ['s2_to0']), ('from0', 7, 0, 0, 2, 11, []),
        ('enter', 7, 0, A | E, 4, 1, ['s2_enter'], 1, 22),
        ('wolf', 11, 0, A | B | I | E, 24, 16, ['s2_wolf']), ('hermit', 4, 0, A | B | I | E, 6, 17, ['s2_hermit']),
        ('monster', 0, 0, A, 11, 8, []), ('monster2', 0, 4, A, 16, 17, []),
        ('to3', 9, 0, A | E, 26, 21, ['s2_to3']), ('from3', 7, 0, 0, 25, 21, []),
        ('chest', 6, 0, A | E, 25, 2, ['s2_chest']), ('tree', 5, 0, A, 9, 3, []), ('tree2', 5, 0, A, 20, 19, []),
        ('enter3', 7, 0, A | E, 19, 14, ['s2_enter'], 8, 7),  # round the wolf: the way from 落霞林 crosses no line
    ]),
    Scene(3, 'shulin.png', 26, 24, [(6, 1, 2, 8), (10, 13, 2, 9), (15, 5, 3, 3)], [(18, 15, 3, 3)], [
        ('hero', 1, 0, A, 2, 11, []), ('xw', 2, 0, 0, 2, 12, []), ('ln', 3, 0, A | B | I | E, 22, 6, ['s3_longnv']),
        ('to2', 9, 0, A | E, 1, 11, ['s3_to2']), ('from2', 7, 0, 0, 2, 11, []),
        ('enter', 7, 0, A | E, 4, 1, ['s3_enter'], 1, 22),
        ('treant', 11, 0, A | B | I | E, 13, 10, ['s3_treant']), ('circle', 13, 0, A | E, 8, 10, ['s3_teleport']),
        ('circle2', 13, 0, A, 20, 3, []), ('spring', 13, 0, A | E, 2, 20, ['s3_spring']),
        ('lever', 8, 0, A | B | I, 16, 3, [1]), ('monster', 0, 0, A, 20, 11, []), ('tree', 5, 0, A, 23, 19, []),
    ]),
    Scene(4, 'shan.png', 24, 24, [(1, 1, 8, 4), (12, 1, 11, 4), (13, 9, 10, 1), (13, 11, 10, 1), (3, 12, 4, 3)],
          [(4, 17, 3, 2)], [
        ('hero', 1, 0, A, 10, 2, []), ('xw', 2, 0, 0, 9, 2, []), ('ln', 3, 0, 0, 11, 2, []),
        ('arrive', 7, 0, A | E, 9, 4, ['s4_arrive'], 3, 1),
        ('to0', 9, 0, A | E, 10, 22, ['s4_to0']), ('from0', 7, 0, 0, 10, 20, []),
        ('enter', 7, 0, A | E, 1, 19, ['s4_enter'], 22, 1),
        ('chief', 11, 0, A | B | I | E, 14, 10, ['s4_chief']), ('snake', 11, 4, A | B | I | E, 21, 10, ['s4_snake']),
        ('tree', 5, 0, A, 18, 16, []),
    ]),
]
S0, S1, S2, S3, S4 = SCENES


# ---------------------------------------------------------------- scripts

STR = []


def s(text):
    """Id of text in the script string table."""
    if text not in STR:
        STR.append(text)
    return STR.index(text)


# A row is [cmd, params...]: commands 1-38 go to StoryScene.onShortEvent; Counters runs
# 0 END, 39 IF c v L (on to LABEL L when counters[c] != v), 40 LABEL L, 41 SET c v, and 42 EVENT
# k v, which queues scene event k (StoryScene.onEvent, after the script): 0/1 black bands in/out,
# 3 counter v back to 0, 4 a '+1' over the lead.
END = [0]
def IF(c, v, l): return [39, c, v, l]
def LABEL(l): return [40, l]
def SET(c, v): return [41, c, v]
def EVENT(k, v=0): return [42, k, v]
def say(who, text): return [2, s(who), s(text), 0]
def cap(text): return [3, s(text)]
def ask(c, text): return [22, c, s(text)]
def go(scene, entry, facing): return [19, scene.index, scene[entry], facing]   # facing: sequence 0-3
def away(scene, name, tx, ty): return [[13, scene[name], 0, *px(tx, ty)], [14, scene[name]]]  # out of the way


# Counters: 3/4 affection, 5/6 trust, 7 story progress (Labels.objectiveScenes: 0 hut, 1 town,
# 2 back path, 3 forest, 4 ridge), 20 current task (mission.dat row) are fixed by the code.
# Script slots: 10 intro seen, 11 last answer, 12 payment result, 13 battle result, 14 lucky
# number, 15 grab skill, 16 小唯 joined, 17 龙女 met (1) / joined (2), 18 hut chest, 19 elder's
# task taken, 21 arrived at the ridge, 22 wolf beaten, 23 forest seen, 24 back path seen,
# 25 wolf task paid, 26 treant beaten, 27 back-path chest, 28 town chest, 29 chief beaten,
# 30 snake beaten, 31 trainer taught.
YE, XW, LN = '叶问天', '小唯', '龙女'

SCRIPTS = {
    # 竹林小屋: walking out of the door starts the story; the bandit fight is the tutorial
    # battle, after which Roles sends the game to 黑风岭 (scene 4).
    's1_intro': [
        IF(10, 0, 1), SET(10, 1), cap('竹林小屋，清晨，薄雾未散。'), [1, 6],
        say(XW, '问天哥哥，你要去青石镇吗？带上我吧！'), say(YE, '好，一起去看看。'),
        [23, 1], [31, 1], [27, 0, 8], SET(16, 1), SET(3, 10), [8, 3, S1['xw']],
        [13, S1['bandit'], 5, *px(5, 12)], [7, S1['bandit']], [1, 8], [11, S1['bandit'], 5, *px(5, 9)], [12],
        [7, S1['hero']], [8, 0, S1['hero']], say('山贼', '此路是我开，留下买路钱！'),
        [6, 3, 0], [5, 3], [1, 6], [5, 0], [32, 13, 0, 1], LABEL(1)],
    's1_xiaowei': [say(XW, '问天哥哥，早呀！今天天气真好。')],
    's1_chest': [IF(18, 0, 1), SET(18, 1), [25, 32, 2], EVENT(4), [26, 0, 20], LABEL(1), [14, S1['chest']]],
    's1_to0': [go(S0, 'from1', 0)],
    # 黑风岭 on arrival after the tutorial: reward of task 0, on to the town.
    's4_arrive': [
        IF(21, 0, 1), SET(21, 1), [15], [5, 4], [1, 6], cap('……'), [5, 0], [16], [33, 0],
        cap('黑风岭下，山贼逃进了寨子。'), say(YE, '寨子守卫森严，凭我现在的本事还闯不进去。'),
        SET(20, 0), [35], SET(20, 1), SET(7, 1), say(YE, '先去青石镇找村长商量吧。'), LABEL(1)],
    's4_enter': [
        [37, 1], [5, 6], IF(7, 4, 1), cap('黑风岭，寒风刺骨，飞雪不止。'), LABEL(1),
        IF(29, 1, 2), *away(S4, 'chief', 22, 2), LABEL(2)],
    's4_to0': [go(S0, 'from4', 1)],
    's4_chief': [
        IF(29, 0, 1), IF(17, 2, 2), [7, S4['chief']], [10, *S4.cam('snake'), 4], [7, S4['hero']],
        say('黑风寨主', '又来送死？'), say(LN, '问天，我们一起上！'), [6, 2, 1], [5, 3], [1, 6], [5, 6],
        [32, 13, 3, 1], IF(13, 1, 3), SET(29, 1), *away(S4, 'chief', 22, 2), [26, 0, 200],
        say('黑风寨主', '寨子后面……那条千年蛇妖才是……'), END,
        LABEL(3), say(YE, '……还不够强，先回去修炼吧。'), [28], END,
        LABEL(2), say('黑风寨主', '小子，回去再练几年吧！'), END, LABEL(1), *away(S4, 'chief', 22, 2)],
    's4_snake': [
        IF(30, 0, 1), [7, S4['snake']], [1, 6], [9, S4['snake'], 6], say('千年蛇妖', '嘶……人类，你为何来此？'),
        [6, 3, 2], ask(11, '与千年蛇妖一战？'), IF(11, 1, 2),
        [5, 3], [1, 6], [5, 6], [32, 13, 4, 0], [7, S4['hero']], IF(13, 1, 3), SET(30, 1), [14, S4['snake']],
        SET(20, 3), [35], [24, 2], say(LN, '多谢你……我要回龙宫了。'),
        [36, 1, s('蛇妖伏诛，黑风岭重见天日。龙女回到了龙宫，叶问天与小唯回到了竹林小屋。')],
        [21, s('青石镇重归宁静。|多年以后，镇上的孩子们|仍在传说那位少年|与龙女的故事。|全剧终')], END,
        LABEL(2), [20, s('叶问天收起了剑，|转身离开了黑风岭。|妖物未平，|江湖从此少了一位少年侠客。|（归隐结局）')], END,
        LABEL(3), [7, S4['hero']], say(YE, '好厉害……先撤吧。'), [28], END, LABEL(1)],
    # 青石镇
    's0_elder': [
        IF(19, 0, 1), [9, S0['elder'], 0], say('村长', '你就是叶问天？后山小路近来有野狼王出没，伤了不少路人。'),
        ask(11, '接下村长的委托吗？'), IF(11, 1, 2), SET(19, 1), SET(7, 2), [29, 12, 0, 100], [25, 36, 3],
        say('村长', '这些伤药和盘缠你拿着，后山小路就在镇子东边。'), END,
        LABEL(2), say('村长', '唉，那你再考虑考虑吧。'), END,
        LABEL(1), IF(22, 1, 3), IF(25, 0, 4), SET(25, 1), SET(20, 1), [35], IF(17, 2, 5), SET(20, 3),
        LABEL(4), say('村长', '一路小心。'), END,
        LABEL(5), SET(20, 2), SET(7, 3), say('村长', '好孩子！听说落霞林里住着一位龙女，或许能助你对付黑风寨。'), END,
        LABEL(3), say('村长', '后山小路就在镇子东边。')],
    's0_merchant': [
        say('商人', '客官，要买点什么？'), ask(11, '花五十文买一瓶金创药？'), IF(11, 1, 1),
        [29, 12, 1, 50], IF(12, 1, 1), [25, 36, 1], say('商人', '多谢惠顾！'), LABEL(1), [18]],
    's0_trainer': [
        IF(31, 0, 1), say('武师', '送我一瓶金创药，我便教你一招烈焰剑。'), ask(11, '送一瓶金创药给武师？'),
        IF(11, 1, 2), [34, 36, 1], [27, 0, 3], [26, 0, 30], SET(31, 1), END, LABEL(2), END,
        LABEL(1), say('武师', '招式要常练，来看看你学会的功夫。'), [17]],
    's0_fortune': [
        say('算命先生', '测个字吧，看看你今日的运数。'), [4, 14], EVENT(3, 14), IF(14, 7, 1),
        say('算命先生', '大吉！这件宝物送你。'), [25, 49, 1], END, LABEL(1), say('算命先生', '平平无奇，平平无奇。')],
    's0_chest': [IF(28, 0, 1), SET(28, 1), [25, 11, 1], EVENT(4), LABEL(1), [14, S0['chest']]],
    's0_to1': [go(S1, 'from0', 1)],
    's0_to2': [go(S2, 'from0', 3)],
    's0_to4': [go(S4, 'from0', 1)],
    # 后山小路
    's2_enter': [
        IF(24, 0, 1), SET(24, 1), cap('后山小路，林深草密，不时传来狼嚎。'), LABEL(1),
        IF(22, 1, 2), *away(S2, 'wolf', 27, 0), LABEL(2)],
    's2_to0': [go(S0, 'from2', 2)],
    's2_to3': [IF(22, 1, 1), go(S3, 'from2', 3), END, LABEL(1), say(YE, '野狼王还在附近，得先除掉它。')],
    's2_wolf': [
        IF(22, 0, 1), IF(19, 1, 2), [7, S2['wolf']], [1, 6], say('野狼王', '嗷呜——！'), [6, 2, 1], [5, 3], [1, 6], [5, 0],
        [32, 13, 1, 1], [7, S2['hero']], IF(13, 1, 3), SET(22, 1), *away(S2, 'wolf', 27, 0), [26, 0, 100],
        say(YE, '总算解决了，回镇上告诉村长吧。'), END,
        LABEL(3), say(YE, '好厉害……先撤吧。'), [28], END,
        LABEL(2), say(YE, '好大一头狼……还是先去镇上打听打听。'), END, LABEL(1), *away(S2, 'wolf', 27, 0)],
    's2_hermit': [
        say('隐士', '年轻人，老夫有一门擒拿绝技，你可想学？'), [38, 15], IF(15, 1, 1),
        say('隐士', '好，此技已传授于你。'), LABEL(1), [17]],
    's2_chest': [IF(27, 0, 1), SET(27, 1), [25, 36, 2], [29, 12, 0, 80], EVENT(4), LABEL(1), [14, S2['chest']]],
    # 落霞林
    's3_enter': [
        [37, 0], [5, 5], EVENT(0), IF(23, 0, 1), SET(23, 1), cap('落霞林，细雨迷蒙，连地图也看不清了。'), LABEL(1),
        IF(26, 1, 2), *away(S3, 'treant', 25, 0), LABEL(2)],
    's3_to2': [go(S2, 'from3', 2)],
    's3_longnv': [
        IF(17, 0, 1), [36, 0, s('落霞林深处，一名少女立于溪边，白衣胜雪，眉间却带着几分寒意。')],
        say(LN, '你是何人？为何闯入此地？'), say(YE, '在下叶问天，想请姑娘相助，对付黑风寨。'),
        SET(17, 1), IF(26, 0, 1), say(LN, '林中树妖作乱已久。打败它，我便信你。'), END,
        LABEL(1), IF(17, 1, 2), IF(26, 1, 3), say(LN, '你果然有些本事。我随你走一趟。'),
        [23, 2], [31, 2], [27, 0, 9], SET(17, 2), SET(4, 10), SET(20, 2), [35], SET(20, 3), SET(7, 4), EVENT(1), END,
        LABEL(3), say(LN, '树妖就在林子中间，打败它再来找我。'), LABEL(2)],
    's3_treant': [
        IF(26, 0, 1), [7, S3['treant']], [1, 6], [9, S3['treant'], 4], say('树妖', '擅闯者，死！'), [6, 3, 1],
        [32, 13, 2, 1], [7, S3['hero']], IF(13, 1, 2), SET(26, 1), *away(S3, 'treant', 25, 0), [26, 0, 150], END,
        LABEL(2), say(YE, '好厉害……先撤吧。'), [28], END, LABEL(1), *away(S3, 'treant', 25, 0)],
    's3_teleport': [cap('法阵光芒一闪！'), [30, S3['hero'], 0, *S3.pos('circle2')]],
    's3_spring': [[28], cap('泉水清冽，体力尽复。')],
}
SCRIPT_IDS = {name: i for i, name in enumerate(SCRIPTS)}


def make_scenes():
    for name, recs in (('layer.dat', [sc.layer() for sc in SCENES]), ('scene.dat', [sc.record() for sc in SCENES])):
        ends = [0]
        for r in recs:
            ends.append(ends[-1] + len(r))
        write(name, u16(len(recs)) + b''.join(s32(e) for e in ends[1:]) + b''.join(recs))
    write('script.dat', stra(STR) + u16(len(SCRIPTS)) + b''.join(smat(rows) for rows in SCRIPTS.values()))


def main():
    os.makedirs(OUT, exist_ok=True)
    make_sprites()
    make_images()
    make_sound()
    make_items()
    make_misc()
    make_scenes()


if __name__ == '__main__':
    main()
