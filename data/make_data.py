#!/usr/bin/env python3
"""Writes the game's data files, in their plainest working form, to src/main/resources.

The art is blank: every image is one flat colour, of the size the frame tables give.
Text is stored as glyph indices (0xFF space, 0xFE end of line), as textos.tx's format needs;
the strings are placeholders. The world is written by world(), which says what each room holds:
room 50, where a wrong item sends the player, has a door (pedestal 7, item 6) to room 66, whose
lift leads back to 128. Run from the repository root: python3 data/make_data.py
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


# Tile types: (flags, graphic) by code; flags bits 0-2 height, 0x10 solid, 0x20 object (with a body size).
# Actors and shots need a height: contact tests span height x 11 units, so height 0 never touches.
FLOOR, WALL, TILE_TYPES = 100, 101, 233
TILES = {FLOOR: (0x11, 0), WALL: (0x13, 0), 10: (0x02, 1), 76: (0x00, 2), 77: (0x00, 2)}
for code in (36, 37, 38, 39):  # shots and the ball: neither objects nor solid
	TILES[code] = (0x01, 7)
for code in list(range(14, 36)) + [58] + list(range(199, 203)):  # enemies
	TILES[code] = (0x22, 3)
for code in [40, 49, 126] + list(range(41, 49)):  # pick-ups and the exchange's items
	TILES[code] = (0x21, 6)
for code in (78, 79, 172):  # lifts and the pedestal: solid objects one cell high, drawn as tiles
	TILES[code] = (0x31, 0)
for code in (63, 123, 127, 128, 191, 192, 193, 194, 223, 232):  # hazard, exchange, socket, metro floors
	TILES[code] = (0x11, 0)
for code in (96, 97):  # the ladder column: seen, walked through
	TILES[code] = (0x00, 0)
# Digits 0-9, turn markers 54-57 and exits 72-75 stay invisible and open: (0, -1), the default.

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
	data = biased(TILE_TYPES)
	for code in range(TILE_TYPES):
		flags, graphic = TILES.get(code, (0, -1))
		data += struct.pack('>bbb', flags, 0, 0)
		if flags & 0x20:
			data += biased(6) + biased(6)
		data += shorts(graphic)
		if graphic >= 0:
			data += bytes([0])
	return data


def room(number, width, height, depth, cells, objects=()):
	"""A room record: width and height in blocks of 8 cells; cells maps (x, y, z) to a code, and
	objects are more ((x, y, z), code) pairs that may share a place with a cell (a key over its digit)."""
	data = biased(number) + bytes([height << 4 | width, depth << 1])
	for by in range(height):
		for bx in range(width):
			for bz in range((depth + 3) // 4):
				codes = {}
				for (x, y, z), code in sorted(list(cells.items()) + list(objects)):
					if x >> 3 == bx and y >> 3 == by and z >> 2 == bz:
						codes.setdefault(code, []).append((x & 7) | (y & 7) << 3 | (z & 3) << 6)
				data += biased(len(codes))
				for code, places in sorted(codes.items()):
					data += biased(code) + biased(len(places)) + bytes(places)
	return shorts(len(data)) + data


# Exits: code 72 + dir at the map edge, one layer over the floor; dir 0 = -y, 1 = -x, 2 = +y, 3 = +x.
# Each leads to room + (-16, -1, +16, +1)[dir], where the player appears on that room's cell 72 + opposite.
EXIT_CELL = {0: (8, 0), 1: (0, 8), 2: (8, 15), 3: (15, 8)}
# Lifts: which room each lift names (one lift per room); the lifts chain the rooms in a ring from 128,
# and 66's leads back to 128.
LIFTS = {128: 64, 64: 151, 151: 56, 56: 212, 212: 165, 165: 69, 69: 162, 162: 128, 66: 128}
LIFT_AT = (2, 8)
# Exit pairs (room, dir): the room across the edge gets the opposite exit.
EXITS = [(128, 3), (64, 3), (151, 3), (212, 1), (165, 1), (69, 0), (162, 0), (50, 2)]


class Room:
	def __init__(self, number, floor_z=3, depth=8):
		self.number, self.z, self.depth = number, floor_z + 1, depth
		self.cells = dict(((x, y, floor_z), FLOOR) for x in range(16) for y in range(16))
		self.objects = []

	def put(self, x, y, code, dz=0):
		"""A code at (x, y) on the standing layer (dz = 0) or dz layers above or below it."""
		if TILES.get(code, (0,))[0] & 0x20 and code not in (78, 79, 172):
			self.objects.append(((x, y, self.z + dz), code))  # actors may stand on a digit cell
		else:
			self.cells[(x, y, self.z + dz)] = code

	def number_at(self, x, y, z, n):
		"""Digit cells over z..z+2, read top-down by readNumberAt(x, y, z)."""
		for i, d in enumerate(reversed(str(n))):
			self.cells[(x, y, z + i)] = int(d)

	def record(self):
		return room(self.number, 2, 2, self.depth, self.cells, self.objects)


def world():
	table = tile_table()
	rooms = {}

	def get(n):
		# 50, the penalty room, puts the player at (9, 4, 2); 152 is deep enough for its ladder.
		if n not in rooms:
			rooms[n] = Room(n, floor_z=1 if n == 50 else 3, depth=12 if n == 152 else 8)
		return rooms[n]

	for number, dir in EXITS:
		get(number).put(*EXIT_CELL[dir], code=72 + dir)
		back = (dir + 2) & 3
		get(number + (-16, -1, 16, 1)[dir]).put(*EXIT_CELL[back], code=72 + back)
	for number, dest in LIFTS.items():
		r, (x, y) = get(number), LIFT_AT
		r.put(x, y, 79 if number % 2 == 0 else 78, -1)
		r.number_at(x, y, r.z, dest)
	# 128, the start (player at (2, 4, 4)): coins, health, key 1.
	r = get(128)
	for x, y in ((5, 4), (6, 4), (7, 4)):
		r.put(x, y, 49)
	r.put(4, 10, 40)
	r.put(10, 4, 126)
	r.number_at(10, 4, r.z, 1)
	# 129: the walkers 32, 18, 199 and the thief 14, each on a loop of turn markers 54-57.
	r = get(129)
	for (x0, y0, x1, y1), code in zip(((2, 2, 6, 6), (9, 2, 13, 6), (2, 9, 6, 13), (9, 9, 13, 13)), (32, 18, 199, 14)):
		for x, y, turn in ((x0, y0, 57), (x1, y0, 56), (x1, y1, 55), (x0, y1, 54)):
			r.put(x, y, turn)
		r.put(x0, y1 - 1, code)
	# 64: the exchange (123, free cell at x + 1), the 8 items on display, coins to spend.
	r = get(64)
	r.put(6, 8, 123, -1)
	for i in range(8):
		r.put(4 + i, 3, 41 + i)
	for x in (3, 4, 5):
		r.put(x, 10, 49)
	# 65: pedestal 1 (item 41) in front of a wall at x = 9; behind it coins and the falling object 58.
	r = get(65)
	for y in range(16):
		r.put(9, y, WALL)
	r.put(8, 8, 172, -1)
	r.number_at(8, 8, r.z, 1)
	for y in (4, 6):
		r.put(12, y, 49)
	r.put(12, 12, 58)
	# 151: the shooters 24, 26, 22 and the chaser 28.
	r = get(151)
	for x, code in ((4, 24), (8, 26), (12, 22)):
		r.put(x, 2, code)
	r.put(12, 14, 28)
	# 152: hazard floors, a ladder socket and the platform it climbs to, key 2 on the platform.
	r = get(152)
	for x, code in zip(range(4, 16, 2), (63, 191, 192, 193, 194, 223)):
		r.put(x, 13, code, -1)
	r.put(6, 8, 127, -1)
	for x in (5, 6, 7):
		for y in (5, 6, 7):
			for dz in range(5):
				r.put(x, y, FLOOR, dz)
	r.put(6, 6, 126, 5)
	r.number_at(6, 6, r.z + 5, 2)
	# Metro stops: 56 <-> 105 and 93 <-> 212; the train leaves the player at (4, 5, 4).
	for n in (56, 105, 93, 212):
		get(n).put(5, 5, 232, -1)
	# 165, the ending: collect every coin. The final door: pedestal 9 at (12, 8) before a wall along
	# x = 13; it opens with all 13 keys (or cheat flag 4), and only the digit 9 is needed.
	r = get(165)
	for x, y in ((5, 5), (9, 5), (5, 10), (9, 10)):
		r.put(x, y, 49)
	for y in range(16):
		r.put(13, y, WALL)
	r.put(12, 8, 172, -1)
	r.number_at(12, 8, r.z, 9)
	# Keys 3 to 13, one a room along the exits, the lifts and the metro, so that all 13 can be found.
	for n, number in ((129, 3), (64, 4), (65, 5), (151, 6), (56, 7), (105, 8), (93, 9), (212, 10), (69, 11),
			(162, 12), (165, 13)):
		r = get(n)
		x, y = (4, 12) if n == 65 else (10, 10)
		r.put(x, y, 126)
		r.number_at(x, y, r.z, number)
	# 50, the penalty room: its exit to 66 behind a wall along y = 14, opened by item 6 at pedestal 7
	# (8, 13). The code erases 66's back exit 72, so the way on from 66 is its lift to 128.
	r = get(50)
	for x in range(16):
		r.put(x, 14, WALL)
	r.put(8, 13, 172, -1)
	r.number_at(8, 13, r.z, 7)
	write('iso_map.bin', shorts(len(table)) + table + b''.join(r.record() for r in rooms.values()) + shorts(0))


if __name__ == '__main__':
	font()
	text()
	images()
	sounds()
	pack()
	anims()
	world()
