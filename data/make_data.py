#!/usr/bin/env python3
"""Writes the game's data files, in their plainest working form, to src/main/resources.

The art is blank: every image is one flat colour, of the size the frame tables give.
Text is stored as glyph indices (0xFF space, 0xFE end of line), as textos.tx's format needs;
the strings are placeholders. Run from the repository root: python3 data/make_data.py
"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def write(name, data):
	with open(os.path.join(OUT, name), 'wb') as f:
		f.write(data)


def chunk(kind, data):
	return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)


def png(w, h, rgb, rects=()):
	"""A w x h indexed PNG whose PLTE follows IHDR (PLTE data at 41): colour 0 everywhere, or the
	flat colours of rects (x, y, w, h, rgb) over a transparent ground."""
	colours = [rgb] + [r[4] for r in rects]
	pixels = [[0] * w for _ in range(h)]
	for i, (x, y, rw, rh, _) in enumerate(rects):
		for yy in range(y, y + rh):
			pixels[yy][x:x + rw] = [i + 1] * rw
	rows = b''.join(b'\0' + bytes(row) for row in pixels)
	extra = chunk(b'tRNS', b'\0') if rects else b''
	return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
		+ chunk(b'PLTE', b''.join(bytes(c) for c in colours)) + extra + chunk(b'IDAT', zlib.compress(rows))
		+ chunk(b'IEND', b''))


def shorts(*values):
	return b''.join(struct.pack('>h', v) for v in values)


def frames_bin(parts, anims, lengths=None, links=None):
	"""pack.bin / font.bin: parts are (x, y, w, h, offX, offY); anims are first part indexes;
	links maps an animation to the (animation, x, y) of its one linked part, in every frame."""
	lengths = lengths or [1] * len(anims)
	counts, starts, data_links = [], [], []
	for a in range(len(anims)):
		counts.append(1 if links and a in links else 0)
		starts.append(len(data_links))
		if counts[-1]:
			linked, x, y = links[a]
			data_links += [linked] + [x, y] * lengths[a]
	flags = 0x00FF | (0x0300 if links else 0)
	data = shorts(len(parts), len(anims), len(data_links), flags)
	for k in range(6):
		data += shorts(*[p[k] for p in parts])
	data += shorts(*anims) + shorts(*lengths)
	if links:
		data += shorts(*counts) + shorts(*starts) + shorts(*data_links)
	return data


def font():
	# 128 glyphs, each one 5 x 8 part over the same blank cell; palette 1 is the second text colour.
	write('font.png', png(5, 8, (255, 255, 255)))
	write('font.bin', frames_bin([(0, 0, 5, 8, 0, 0)] * 128, list(range(128))))
	blob = bytes((255, 200, 0))
	blob += struct.pack('>I', zlib.crc32(b'PLTE' + blob) & 0xffffffff)
	write('font.pal', bytes([1]) + struct.pack('>III', len(blob), 41, 13) + blob)


def text():
	# Every byte offset starts a string of at most three glyphs that ends within four bytes.
	write('textos.tx', bytes([1, 2, 3, 0xFE] * 640))


def images():
	for name, w, h, rgb in (('logop2m', 120, 48, (200, 40, 40)), ('logocom', 120, 48, (40, 40, 200)),
			('portada', 176, 208, (30, 60, 120)), ('loading', 176, 208, (20, 20, 20)),
			('menu', 176, 208, (30, 90, 60)), ('mano', 44, 13, (255, 255, 255)),
			('final', 176, 208, (120, 90, 30)), ('metro', 80, 24, (150, 150, 150))):
		write(name + '.png', png(w, h, rgb))


def sounds():
	# s0: a MIDI file of one note; s1..s13: AMR files of one empty frame.
	track = bytes([0, 0x90, 60, 64, 0x60, 0x80, 60, 0, 0, 0xFF, 0x2F, 0])
	write('s0.bin', b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track)
	for i in range(1, 14):
		write('s%d.bin' % i, b'#!AMR\n\x7c')


# pack.png regions (x, y, w, h, colour, anchor x, anchor y) and the pack's animations, 4 frames each.
REGIONS = {'tile': (0, 0, 44, 33, (128, 128, 128), 22, 11), 'player': (48, 0, 12, 24, (220, 40, 40), 6, 24),
	'enemy': (64, 0, 12, 24, (160, 40, 200), 6, 24), 'item': (80, 0, 10, 10, (250, 220, 0), 5, 10),
	'icon': (48, 28, 24, 24, (40, 200, 220), 12, 12), 'shadow': (0, 36, 10, 4, (40, 40, 40), 5, 2),
	'ball': (80, 12, 6, 6, (255, 255, 255), 3, 6)}
GRAPHICS = {0: 'tile', 1: 'player', 2: 'shadow', 3: 'enemy', 6: 'item', 7: 'ball'}
PACK_ANIMS, FRAMES = 150, 4


def pack():
	write('pack.png', png(96, 64, (0, 0, 0), [r[:5] for r in REGIONS.values()]))
	parts = []
	for a in range(PACK_ANIMS):
		x, y, w, h, _, ax, ay = REGIONS[GRAPHICS.get(a, 'icon')]
		parts += [(x, y, w, h, ax, ay)] * FRAMES
	write('pack.bin', frames_bin(parts, list(range(0, FRAMES * PACK_ANIMS, FRAMES)), [FRAMES] * PACK_ANIMS,
		{50: (34, 0, 0), 71: (34, 0, 0)}))


# Tile types: (flags, graphic) by code; flags bits 0-2 height, 0x10 solid, 0x20 object.
FLOOR, WALL = 100, 101
TILES = {FLOOR: (0x11, 0), WALL: (0x13, 0), 10: (0x00, 1), 76: (0x00, 2), 77: (0x00, 2), 39: (0x00, 7)}
for code in (36, 37, 38):
	TILES[code] = (0x00, 7)
for code in list(range(14, 36)) + [58] + list(range(199, 203)):
	TILES[code] = (0x20, 3)
for code in [40, 49, 126] + list(range(41, 49)):
	TILES[code] = (0x20, 6)

# anims.bin: the actions at the offsets the code names, each shown with a tile type's graphic.
ACTIONS = {124: 18, 128: 37, 132: 24, 136: 14, 140: 22, 144: 199, 148: 36, 156: 26, 172: 28, 180: 32, 184: 58, 112: 39}


def anims():
	data = bytearray(192)
	for offset in range(112, 192, 4):
		table = len(data)
		data += bytes([ACTIONS.get(offset, 10)] * 6) + bytes([FRAMES])
		data[offset:offset + 4] = struct.pack('>HH', table, len(data))
		data += bytes(range(FRAMES))
	write('anims.bin', bytes(data))


def biased(v):
	return bytes([(v - 128) & 0xff])


def tile_table():
	data = biased(230)
	for code in range(230):
		flags, graphic = TILES.get(code, (0, -1))
		data += struct.pack('>bbb', flags, 0, 0)
		if flags & 0x20:
			data += biased(6) + biased(6)
		data += shorts(graphic)
		if graphic >= 0:
			data += bytes([0])
	return data


def room(number, width, height, depth, cells):
	"""A room record: width and height in blocks of 8 cells; cells maps (x, y, z) to a code."""
	data = biased(number) + bytes([height << 4 | width, depth << 1])
	for by in range(height):
		for bx in range(width):
			for bz in range((depth + 3) // 4):
				codes = {}
				for (x, y, z), code in sorted(cells.items()):
					if x >> 3 == bx and y >> 3 == by and z >> 2 == bz:
						codes.setdefault(code, []).append((x & 7) | (y & 7) << 3 | (z & 3) << 6)
				data += biased(len(codes))
				for code, places in sorted(codes.items()):
					data += biased(code) + biased(len(places)) + bytes(places)
	return shorts(len(data)) + data


def world():
	table = tile_table()
	rooms = {}
	# 128: the start, a 16 x 16 floor with the player's start at (2, 4, 4).
	floor = dict(((x, y, 0), FLOOR) for x in range(16) for y in range(16))
	rooms[128] = room(128, 2, 2, 8, floor)
	write('iso_map.bin', shorts(len(table)) + table + b''.join(rooms.values()) + shorts(0))


if __name__ == '__main__':
	font()
	text()
	images()
	sounds()
	pack()
	anims()
	world()
