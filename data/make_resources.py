#!/usr/bin/env python3
"""Writes the game's shipped data into src/main/resources (standard library only).

Run from the project root: python3 data/make_resources.py   (rewrites only the files listed here)

Every format below is the one its reader in src/main/java reads (big-endian DataInputStream,
writeUTF strings). Art is blank: flat-colour or transparent paletted PNGs of the size and frame
grid the code cuts them into. Outputs and readers:

  t.bin          int count + count UTF strings, indices 0..113   Screen.loadStrings
  fe             game database                                   Layout.loadResources (Prototype.readPrototype,
                 Skill.read, ItemData.readItem, Tile.readTile, ItemData.loadCachedData, ItemDef.readStrings/
                 readEntry, Tile.readTileData, Slot.readSlot)
  world.e        world-map scripts                               EventScript.loadScripts(-1,..) / ScriptStep.read /
                                                                 ScriptEvent.readEvent
  m1             level 1 map: layers, cells, map events, base     BattleScreen.loadMapFile
  p1             level 1 units                                   BattleScreen.loadLevelFile -> loadMap
  ev1            level 1 scripts                                 EventScript.loadScripts(1,..)
  100.spr 201.spr unit animations (faction+100 player, +200 enemy) SpriteAnimation.load
  99.spr         effect animations (sequences 13, 15..22)        SpriteAnimation.load / createAt
  all.fr         5-byte clips (x, y, w, h, image)                Assets.fileBytes, SpriteAnimation.draw
  0.png 1.png 13.png  unit/effect sheets (paletted: Assets needs PLTE)  Assets.loadImageSet
  1.pl .. 4.pl   paint-scheme palettes, PLTE-sized raw RGB of 0.png   Assets.loadImage
  map_00/01.png  24x24 tiles                                     BattleScreen.loadMapSprites
  *.sp + *.png   frame sheets: skill cursor buttons arrow side_arrow lchars chars   Sprite2(String)
  other *.png    boot, menu, world, hangar, kitbag, HUD, loading art   Sprite.create
"""
import os, struct, sys, zlib

ROOT = sys.argv[1] if len(sys.argv) > 1 else os.path.join(os.path.dirname(os.path.abspath(__file__)), '..')
OUT = os.path.join(ROOT, 'src', 'main', 'resources')


def put(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def b(*v):  # signed/unsigned bytes
    return bytes(x & 0xFF for x in v)


def s16(v):
    return struct.pack('>h', v)


def s32(v):
    return struct.pack('>i', v)


def utf(s):  # DataOutputStream.writeUTF (no NUL or non-BMP characters are used)
    e = s.encode('utf-8')
    return struct.pack('>H', len(e)) + e


# ---------------------------------------------------------------- PNG (colour type 3, 8 bit)
def chunk(t, d):
    return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xFFFFFFFF)


def png(w, h, colours, alpha=None, cells=None):
    """colours: list of (r,g,b); alpha: tRNS list or None; cells: column width per palette index
    (cell i uses index i), else every pixel is index 0."""
    rows = b''
    for _ in range(h):
        row = bytes((x // cells) if cells else 0 for x in range(w))
        rows += b'\0' + row
    d = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
    d += chunk(b'PLTE', b''.join(bytes(c) for c in colours))
    if alpha is not None:
        d += chunk(b'tRNS', bytes(alpha))
    return d + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b'')


def flat(name, w, h, rgb, alpha=None):
    put(name + '.png', png(w, h, [rgb], None if alpha is None else [alpha]))


def sheet(name, count, fw, fh, cols, rgb, alpha=None):
    """Sprite2(String): name.sp = u8 count, s8 frameW, s8 frameH, count x (part, flags),
    align 0, seqCount 0 (the offset list then ends at EOF); name.png = the cells, cut row by row."""
    rows = (count + cols - 1) // cols
    flat(name, fw * cols, fh * rows, rgb, alpha)
    put(name + '.sp', b(count, fw, fh) + b''.join(b(i, 0) for i in range(count)) + b(0, 0))


# ---------------------------------------------------------------- t.bin
STRINGS = {
    0: '音乐',                  # sound question at boot; settings row 0 (music on/off)
    1: '剧情对话',              # settings row 1: gates script speech (opcode 6)
    2: '游戏暂停，按*键继续',    # pause screen
    3: '确定',                  # OK soft key
    4: '返回',                  # back soft key
    5: '继续',                  # phase 8 left soft key
    6: '菜单',                  # battle mode 0 left soft key
    7: '无',                    # empty save slot / empty chest / no detail
    8: '通关存档',              # save label once eventFlags 0x10 is set
    10: '开',                   # on
    11: '关',                   # off
    12: '正在读取',             # progress title outside phase 17
    13: '保存并退出',           # system menu: suspend save
    14: '继续游戏',             # main menu (debug): continue suspend save
    15: '读取进度',             # main menu / save place: load
    16: '新游戏',               # main menu: new game
    17: '设置',                 # settings
    18: '关于',                 # about
    19: '退出游戏',             # exit
    20: '帮助',                 # help
    21: '按任意键开始',         # title: blinking line (stage 4 waits for any key)
    22: '版本 1.0',             # title: bottom line
    23: '攻击',                 # action: attack
    24: '状态',                 # action / pilot menu: kitbag and status
    25: '道具',                 # action: items
    26: '待机',                 # action: wait
    27: '已生效',               # "<item>" + this after a stat item
    28: '装备',                 # hangar: equipment
    29: '改造',                 # hangar: upgrade
    30: '涂装',                 # hangar: paint scheme
    31: '属性',                 # pilots: attributes
    32: '获得',                 # "got" window title
    33: '金',                   # gold unit
    34: '金钱不足',             # not enough gold
    35: '已用完',               # "<item>" + this when a card leaves the hand
    36: '金钱',                 # gold change window title
    37: '商店',                 # shop title
    38: '仓库',                 # warehouse
    39: '购买',                 # buy
    40: '出售',                 # sell
    41: '等级提升',             # level-up title
    42: '%U已满！',             # fmt: full
    43: '第%U回合',             # fmt: round number
    44: '确定%U吗？%U',         # fmt: confirm (label, "")
    45: '任务完成',             # victory
    46: '任务失败',             # defeat
    47: '重新开始',             # system menu: retry
    48: '任务目标',             # system menu: objective
    49: '返回标题',             # system menu / world map: quit to the title
    50: '我方回合',             # player phase banner
    51: '敌方回合',             # enemy phase banner
    52: '回合制机甲战术游戏。\n版本 1.0',   # about text
    53: '方向键移动光标，5键确定。',                 # help page 1
    54: '选择我方机体后选择目的地，移动消耗AP。',     # help page 2
    55: '移动后可以攻击、使用技能或道具。',           # help page 3
    56: '我方全部行动完毕后进入敌方回合。',           # help page 4
    57: '消灭全部敌人获胜，我方全灭则失败。',         # help page 5
    58: '*键切换下一台机体，#键查看状态。',           # help page 6
    59: '左软键打开系统菜单。',                       # help page 7
    60: '在世界地图上整备、购买、存档和出击。',       # help page 8
    61: '正在保存',             # save progress title (phase 17)
    63: 'HP已满',               # repair refused at full HP
    65: '存档',                 # save list title / label
    67: '覆盖原有存档吗？',     # overwrite confirm
    69: '是',                   # names[0]; Layout.commandIndex -> 1
    70: '否',                   # names[1]; Layout.commandIndex -> 3
    73: '保存进度后退出游戏，确定吗？',   # suspend save confirm
    74: '等级上限30级',         # paid: level cap
    75: '双倍经验',             # paid: double experience
    76: '购买金钱',             # paid: gold (hangar menu)
    77: '购买技能点',           # paid: skill points (pilot menu)
    78: '全体复活',             # paid: revive all
    79: '全体AP全满',           # paid: full AP
    80: '获得卫星加农炮',       # paid: satellite cannon (item 60)
    81: '无限弹药',             # paid: infinite ammo
    89: '更多游戏',             # main menu: portal
    90: '增值服务',             # system menu: paid features
    92: '我方驾驶员阵亡',       # death notice
    94: '战场存档',             # system menu: battlefield save
    95: '开通战场存档',         # paid: battlefield save
    96: '游戏信息',             # main menu: info page
    97: '暂无新消息。',         # info page text
    98: '技能',                 # action: skills
    99: '卸下',                 # equipment: move from hand to warehouse
    100: '以%U金出售%U吗？',    # fmt: sell confirm (price, name)
    101: '装弹',                # action: reload
    102: '装甲', 103: '机动', 104: '移动', 105: '载重', 106: '感应',   # stat names 0..4
    107: '格斗', 108: '射击', 109: '技巧', 110: '反应',                 # stat names 5..8
    111: 'AP上限', 112: 'AP回复',                                       # stat names 9..10
    113: '成就',                # system menu: achievements
}


def t_bin():
    texts = [STRINGS.get(i, '未用%d' % i) for i in range(114)]
    assert len(set(texts)) == len(texts)
    return s32(len(texts)) + b''.join(utf(t) for t in texts)


# ---------------------------------------------------------------- fe
def weapon(i, typ, name, desc, ap, price, stats, flags=0, count=1):
    # id, type, name, desc, category (count), subtype (AP), level, price, bonusKind, bonus,
    # marker 0 + 12 stats: attack, hit, shots, weight, min/max range, ammo (<0 none), crit,
    # attack per upgrade, unmoved only, area shape, terrain test; flags
    return b(i, typ) + utf(name) + utf(desc) + b(count, ap, 1) + s16(price) + b(0, 0, 0, *stats) + b(flags)


def fe():
    d = b(2)                                      # prototypes (classes)
    d += b(0, 0) + s16(1 << 0 | 1 << 1 | 1 << 10) + b(0, 2, 0, 1) + utf('试作型')   # player: types 0,1,10; move type 0; skills 0,1
    d += b(1, 0) + s16(1 << 0 | 1 << 1) + b(0, 0) + utf('量产型')                  # enemy: types 0,1; move type 0
    d += b(2)                                     # skills
    # id, icon, name, desc, AP, unlock level, power (turns), cooldown, hitRate, accuracy, critRate,
    # evasion, min range, max range (0 self), target (heal x10), priority, s32 flags, n element ids
    d += b(0, 0) + utf('瞄准') + utf('两回合内命中率+30') + b(2, 1, 2, 0, 0, 30, 0, 0, 0, 0, 0, 0) + s32(0) + b(0)
    d += b(1, 1) + utf('修理') + utf('为相邻友军恢复30点HP') + b(3, 1, 1, 0, 0, 0, 0, 0, 1, 1, 3, 0) + s32(0) + b(0)
    d += b(7)                                     # items
    d += weapon(0, 0, '光束剑', '近战武器', 3, 800, [120, 90, 1, 6, 1, 1, -1, 10, 10, 0, 0, 0])
    d += weapon(1, 1, '机关枪', '射击武器，射程1-3', 3, 600, [40, 85, 2, 5, 1, 3, 6, 5, 5, 0, 0, 0])
    d += b(2, 10) + utf('修理包') + utf('恢复30点HP') + b(2, 2, 1) + s16(200) + b(0, 0, 1, 0, 0, 3, 0, 0, 0) + b(0)
    d += weapon(3, 0, '战斧', '敌军的近战武器', 3, 300, [80, 90, 1, 6, 1, 1, -1, 5, 3, 0, 0, 0])
    d += weapon(4, 1, '步枪', '敌军的射击武器', 3, 300, [35, 85, 2, 5, 1, 3, -1, 5, 2, 0, 0, 0])
    # type 10 with flag 2: thrown on a tile (mode 23), altStats[2] x 10 damage to it and its neighbours
    d += b(5, 10) + utf('手雷') + utf('对目标格及周围造成50点伤害') + b(1, 3, 1) + s16(300) + b(0, 0, 1, 0, 0, 5, 0, 0, 0) + b(1 << 2)
    d += b(60, 10) + utf('卫星加农炮') + utf('对目标格及周围造成100点伤害') + b(3, 4, 1) + s16(0) + b(0, 0, 1, 0, 0, 10, 0, 0, 0) + b(1 << 2)
    d += b(2)                                     # tiles: id, type, flag, layer, props {0, move cost}
    d += b(0, 0, 0, 0, 1, 0, 1) + b(1, 1, 0, 0, 1, 0, 2)
    d += b(1, 1, 3, 0, 1, 2)                      # shop lists: key 1 -> items 0, 1, 2
    names = ['阿雷斯', '主角，擅长格斗', '莉娜', '搭档，擅长射击',
             '敌兵甲', '敌军的格斗兵', '敌兵乙', '敌军的射击兵']
    d += b(len(names)) + b''.join(utf(n) for n in names)
    d += b(4, 0, 0, 1, 1, 0, 1, 2, 3, 2, 0, 2, 4, 5, 0, 0, 3, 6, 7, 0, 0)   # unit types: index, name, desc, level, category
    d += b(2, 0, 4, 0, 0, 0, 1, 1, 4, 2, 10, 0, 2)   # terrain rows: defence, avoid, heal %, move cost of move type 0
    places = ['驾驶员', '机库', '演习场', '存取档', '出击']
    d += b(5) + b''.join(b(i, 1 if i == 1 else -1) + utf(n) for i, n in enumerate(places))
    return d


# ---------------------------------------------------------------- scripts
def step(*events):
    return s16(len(events)) + b''.join(events)


def script(*steps):
    body = b(len(steps)) + b''.join(steps)
    return s16(len(body)) + body


def world_e():
    new_game = step(b(57) + s16(0) + b(5),                       # wait: pendingLocation == 5 (new game)
                    *[b(53, i, 1) for i in range(5)],            # open places 0..4
                    b(42))                                       # end script -> script 1
    sortie = step(b(41, 0),                                      # world input on (also after a battle)
                  b(57) + s16(1) + b(4),                         # wait: pendingLocation == 4 (Sortie)
                  b(54, 1),                                      # start level 1
                  b(0) + s16(1))                                 # back to the wait
    return b(0, 2) + script(new_game) + script(sortie)


def ev1():
    intro = step(b(11) + utf('消灭全部敌人。\n我方全灭则任务失败。'),   # objective
                 b(6, 1, 0) + utf('敌人来了，我来掩护你！'),           # speech strip with portrait, unit type 1
                 b(42))                                          # ends script 0: a suspend keeps it done
    win = step(b(37) + s16(0) + b(8, 0, 0, 0),                   # enemies (mask 8) left == 0
               b(24, 2, -1, -1) + s16(1000),                     # reward: item 2 and 1000 gold
               b(7, 0) + utf('敌人撤退了，我们回基地吧。'),      # ending: story dialog with unit type 0's portrait
               b(47), b(43))                                     # victory
    lose = step(b(37) + s16(0) + b(2, 0, 0, 0),                  # player units (mask 2) left == 0
                b(44), b(43))                                    # defeat
    return b(0, 2) + script(intro) + script(win, lose)


# ---------------------------------------------------------------- level 1
def m1():
    cols, rows = 10, 10
    forest = {(4, 4), (4, 5), (5, 4), (6, 6), (3, 7), (7, 5)}
    cells = b''.join(b(1 if (x, y) in forest else 0) for y in range(rows) for x in range(cols))
    events = [b(1, 2, 6, 2),                   # item: repair kit
              b(2, 5, 5) + s32(500),           # gold 500
              b(3, 3, 3, 2, 1, 40, 2, 40)]     # weighted: gun 40 %, repair kit 40 %, nothing 20 %
    return b(1, cols, rows) + cells + b(len(events)) + b''.join(events) + b(-1, -1)


def unit(proto, stats, typ, hp, owner, cards, preset, drop, x, y):
    # a=0 (stats follow), proto, 11 stats, type, s16 maxEnergy, card level, turn+1, owner,
    # behaviour flags, attackPower, pool type, 2 cards, preset card, drop card, regions 0, x, y
    return b(0, proto, *stats, typ) + s16(hp) + b(0, 1, owner, 0, 0, 0, *cards, preset, drop, 0, x, y)


def p1():
    # stats: 0 armour, 1 mobility, 2 move, 3 load, 4 sensor, 5 melee, 6 shooting, 7 skill,
    # 8 reaction, 9 max AP, 10 AP per turn
    return b(4) + unit(0, [5, 10, 4, 20, 0, 12, 8, 6, 6, 8, 6], 0, 150, 0, (0, 2), -1, -1, 1, 8) \
        + unit(0, [3, 12, 4, 20, 0, 6, 12, 8, 8, 8, 6], 1, 120, 0, (1, 2), 5, -1, 2, 9) \
        + unit(1, [0, 5, 3, 20, 0, 8, 8, 0, 0, 8, 6], 2, 150, 2, (3, -1), -1, 2, 4, 7) \
        + unit(1, [0, 5, 3, 20, 0, 8, 8, 0, 0, 8, 6], 3, 120, 2, (4, -1), -1, -1, 6, 5)


def spr(clip, dx, dy, seqs):
    """u8 frames; per frame s8 parts + parts x (clipHi, clipLo, dx, dy); s8 sequences; per
    sequence s8 steps, s8 id, s8 hit step (-1: none), steps x (frame, hold ticks)."""
    d = b(1, 1, clip >> 8, clip, dx, dy) + b(len(seqs))
    for sid, steps in seqs:
        d += b(steps, sid, -1) + b(0, 2) * steps
    return d


def main():
    os.makedirs(OUT, exist_ok=True)
    put('t.bin', t_bin())
    put('fe', fe())
    put('world.e', world_e())
    put('m1', m1())
    put('p1', p1())
    put('ev1', ev1())
    unit_seqs = [(0, 1), (1, 1), (2, 2), (3, 2), (12, 2)]   # idle, move, melee, gun, hit
    put('100.spr', spr(0, -12, -24, unit_seqs))
    put('201.spr', spr(1, -12, -24, unit_seqs))
    put('99.spr', spr(2, -6, -18, [(i, 2) for i in (13, 15, 16, 17, 18, 19, 20, 21, 22)]))
    put('all.fr', b(0, 0, 24, 24, 0) + b(0, 0, 24, 24, 13) + b(0, 0, 12, 12, 1))
    schemes = [(150, 150, 150), (60, 100, 220), (235, 235, 235), (200, 170, 110), (70, 120, 60)]
    flat('0', 24, 24, schemes[0])                 # player units, recoloured by <rank>.pl
    flat('13', 24, 24, (200, 60, 60))             # enemy units (factions outside 8..19)
    flat('1', 12, 12, (255, 230, 120))            # effects
    for rank in range(1, 5):
        put('%d.pl' % rank, bytes(schemes[rank]))
    put('pl.png', png(80, 16, schemes, cells=16))  # five scheme icons
    flat('map_00', 24, 24, (90, 160, 70))
    flat('map_01', 24, 24, (40, 100, 40))
    for i in range(11):
        flat('item%d' % i, 12, 12, (200, 200, 200))
    flat('miss', 24, 10, (255, 255, 255))
    for i in (0, 1, 3):
        flat('menu_0%d' % i, 8, 8, (90, 110, 140))
    flat('menu_08', 8, 8, (225, 215, 185))        # window texture: light, under the dark text of createMessage/createPopup
    flat('corner_00', 6, 6, (230, 200, 80))
    flat('corner_01', 6, 6, (230, 200, 80))
    flat('equip', 8, 8, (80, 200, 80))
    flat('hp', 12, 8, (220, 60, 60))
    flat('ap', 12, 8, (240, 170, 0))
    flat('flicon', 12, 8, (180, 180, 180))
    flat('alpha', 24, 24, (60, 120, 255), 96)
    flat('atc', 33, 11, (220, 220, 220))
    sheet('skill', 2, 12, 12, 2, (120, 200, 240))
    sheet('cursor', 4, 24, 24, 4, (255, 255, 255), 110)   # BattleScreen.actionBuffer: {0,1} {2,3} {2}
    sheet('buttons', 4, 30, 16, 4, (70, 90, 120))
    sheet('arrow', 2, 12, 8, 2, (255, 255, 255))
    sheet('side_arrow', 2, 8, 12, 2, (255, 255, 255))
    sheet('lchars', 15, 6, 8, 15, (255, 255, 255), 0)
    sheet('chars', 14, 6, 8, 14, (255, 255, 255), 0)
    flat('tpanel', 200, 100, (40, 60, 80))
    flat('tText', 160, 24, (200, 180, 80))
    for i in range(9):
        flat('ticon%d' % i, 32, 32, (80, 140, 200))
    flat('ticon_l', 16, 16, (120, 160, 200))
    flat('ticon_s', 10, 10, (100, 120, 140))
    flat('kitbag', 120, 16, (70, 90, 120))
    flat('kitbagText', 40, 48, (200, 200, 200))
    flat('macbar0', 8, 32, (90, 110, 140))
    flat('macbar1', 8, 32, (90, 110, 140))
    flat('mac', 32, 32, (150, 150, 160))
    flat('portraits_01', 32, 32, (160, 140, 120))
    flat('portraits_02', 32, 32, (170, 130, 150))
    flat('world0', 128, 80, (50, 80, 60))
    flat('world1', 128, 80, (50, 60, 80))
    flat('q', 30, 16, (120, 60, 60))
    for i in (0, 1, 4, 5):
        flat('msgbar%d' % i, 10, 10, (40, 60, 90))
    flat('msgbar6', 10, 10, (30, 45, 70))
    flat('ground', 240, 16, (45, 65, 61))
    flat('loading0', 104, 22, (80, 80, 80))
    flat('loading1', 60, 20, (200, 200, 200))


if __name__ == '__main__':
    main()
