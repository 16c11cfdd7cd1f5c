/**
 * Holds only static constant tables and no methods, so any class implementing the interface reads
 * them by bare name and nothing here changes at run time. Several tables line up by count:
 * trackPoints has one block per row of sectionTypes, spriteSizes has one row per name in
 * spriteNames, and trackSegments and segmentBounds each have ten blocks, matching the ten values
 * in each routeIndices row. The menu byte arrays all fit one grouped layout whose entries coincide
 * with positions in labels. Nested arrays are jagged, so row lengths are kept only by hand.
 */
public interface GameData {
    /**
     * Three rows of two bytes, as many as the blocks of trackPoints; the second value is 0 except
     * in the middle row, where it is 30.
     */
    public static final byte[][] sectionTypes = {
        {4, 0},
        {3, 30},
        {3, 0}
    };
    
    /**
     * Three blocks of four rows by four shorts. Rows 0 and 2 run on across blocks in steps of 5:
     * row 0 goes 9..24, then 24..39, then 39..54, so a block's last value repeats as the next
     * block's first, and row 2 does the same from 140 to 185. Rows 1 and 3 do not join this way;
     * row 1 ends at 5 in block 0 but starts at 4 in block 1.
     */
    public static final short[][][] trackPoints = {
        {
            {9, 14, 19, 24},
            {2, 3, 4, 5},
            {140, 145, 150, 155},
            {0, 1, 2, 3}
        },
        {
            {24, 29, 34, 39},
            {4, 5, 6, 7},
            {155, 160, 165, 170},
            {1, 2, 3, 4}
        },
        {
            {39, 44, 49, 54},
            {6, 7, 8, 9},
            {170, 175, 180, 185},
            {1, 2, 3, 4}
        }
    };

    /**
     * Forty entries in rows of nine, taking only the values 0 to 3; they are not sorted (a 1 sits
     * among the leading 0s), and 3 occurs only as the last entry.
     */
    public static final byte[] cornerKinds = {
        0, 0, 0, 0, 0, 0, 0, 1, 0,
        0, 1, 1, 0, 1, 1, 1, 1, 1,
        1, 1, 1, 1, 1, 2, 1, 1, 2,
        2, 1, 2, 2, 2, 1, 2, 2, 2,
        2, 2, 2, 3
    };

    /**
     * Four values rising in steps of 3, from 0 to 9.
     */
    public static final byte[] particleFrames = { 0, 3, 6, 9 };

    /**
     * Two identical rows, each the five consecutive values 4 to 8.
     */
    public static final byte[][] lapRows = {
        {4, 5, 6, 7, 8},
        {4, 5, 6, 7, 8}
    };
    
    /**
     * Fifty-two x,y byte pairs, every coordinate a multiple of 20 between -60 and 60; {-20, -40}
     * appears at positions 0, 10, 21 and 29, and position 40 starts at {20, -40}. Being byte[][],
     * any value outside -128..127 would not compile without a cast. The trailing comma after the
     * last pair adds no element.
     */
    public static final byte[][] lightPattern = {
        {-20, -40},
        {   0, -40},
        {  20, -40},
        {  20, -20},
        {  20,   0},
        {  20,  20},
        {  20,  40},
        {   0,  40},
        { -20,  40},
        {   0,   0},
        { -20, -40},
        {   0, -40},
        {  20, -40},
        {  20, -20},
        {  20,   0},
        {   0,   0},
        { -20,   0},
        { -20,  20},
        { -20,  40},
        {   0,  40},
        {  20,  40},
        {-20, -40},
        {  0, -40},
        {  0, -20},
        {  0,   0},
        {  0,  20},
        {  0,  40},
        {-20,  40},
        { 20,  40},
        {-20, -40},
        {-40, -40},
        {-60, -40},
        {-60, -20},
        {-60,   0},
        {-60,  20},
        {-60,  40},
        {-40,  40},
        {-20,  40},
        {-20,  20},
        {-20,   0},
        {20, -40},
        {40, -40},
        {60, -40},
        {20, -20},
        {60, -20},
        {20,   0},
        {60,   0},
        {20,  20},
        {60,  20},
        {20,  40},
        {40,  40},
        {60,  40},
    };

    /**
     * Five rows of four bytes, each value 0, 1 or 2; each row's sum is one more than the row
     * before it: 2, 3, 4, 5, 6.
     */
    public static final byte[][] pathSteps = {
        {1, 0, 1, 0},
        {1, 0, 1, 1},
        {1, 1, 1, 1},
        {1, 2, 1, 1},
        {2, 1, 2, 1}
    };
    
    /**
     * Seven pairs of shorts, as many rows as there are hud_sp_ names in spriteNames. Both columns
     * rise down the table: the first from 0 to 47 in steps of 5, 5, 7, 8, 7, 15, the second from
     * -37 to -11 in steps of 1, 1, 2, 4, 9, 9.
     */
    public static final short[][] speedBars = {
        {0, -37},
        {5, -36},
        {10, -35},
        {17, -33},
        {25, -29},
        {32, -20},
        {47, -11}
    };

    /**
     * Ten pairs: the first five rows have 0 in the first column and the last five have 1, while
     * the second column holds each of 0 to 9 exactly once, in the order 4, 3, 2, 0, 1, 5, 6, 8, 9,
     * 7, so no two rows share a second value.
     */
    public static final byte[][] modeTable = {
        {0, 4},
        {0, 3},
        {0, 2},
        {0, 0},
        {0, 1},
        {1, 5},
        {1, 6},
        {1, 8},
        {1, 9},
        {1, 7}
    };
    
    /**
     * Ten rows of four shorts; the first value lies between 0 and 3 and is 3 in seven rows, and
     * the last is one of 15, 14, -14 or -15.
     */
    public static final short[][] objectSpawns = {
        { 3, 230,  40,  15 },
        { 3, 313, 612, -14 },
        { 1, 244, 582, -14 },
        { 3, 258, 614, -14 },
        { 0,  41, 350,  15 },
        { 3, 433, 613, -14 },
        { 3, 384, 105,  14 },
        { 3, 284, 598, -14 },
        { 3, 391, 613, -14 },
        { 2, 582, 245, -15 }
    };
    
    /**
     * Five pairs of bytes; the first value never rises down the rows (7, 7, 7, 6, 3) and the
     * second stays between 9 and 14.
     */
    public static final byte[][] slotIds = {
        { 7,  10 },
        { 7,  10 },
        { 7,   9 },
        { 6,  13 },
        { 3,  14 }
    };
    
    /**
     * Ten blocks of five rows of four shorts; in every row the third value exceeds the first and
     * the fourth exceeds the second, e.g. {201, 16, 239, 107} spans 38 in the first pair and 91 in
     * the second. The largest value, 637, is well within short range.
     */
    public static final short[][][] trackSegments = {
        // segment 0
        {
            { 201,  16, 239, 107 },
            {  23, 308, 323, 350 },
            { 263, 491, 311, 599 },
            { 464, 312, 635, 363 },
            { 419, 118, 469, 224 }
        },
        // segment 1
        {
            { 265, 536, 321, 637 },
            { 224, 298, 337, 339 },
            { 123,  11, 171, 112 },
            { 469,  11, 523, 120 },
            { 517, 439, 631, 481 }
        },
        // segment 2
        {
            { 234, 500, 280, 630 },
            { 396, 350, 505, 395 },
            { 472, 116, 583, 157 },
            { 196,   6, 246, 121 },
            { 190, 196, 322, 237 }
        },
        // segment 3
        {
            { 220, 533, 266, 636 },
            { 161, 325, 412, 361 },
            {  40, 110, 156, 147 },
            { 434,  70, 483, 188 },
            { 416, 420, 634, 460 }
        },
        // segment 4
        {
            {  12, 314, 114, 357 },
            { 357,   2, 409,  98 },
            { 176, 198, 302, 251 },
            { 313, 426, 358, 633 },
            { 133, 525, 182, 633 }
        },
        // segment 5
        {
            { 385, 537, 432, 635 },
            { 159, 271, 222, 526 },
            { 131, 121, 286, 169 },
            { 403,   6, 468, 137 },
            { 343, 240, 477, 294 }
        },
        // segment 6
        {
            { 335,  63, 384, 193 },
            {  23, 148, 174, 200 },
            {  26, 494, 296, 534 },
            { 431, 512, 484, 634 },
            { 469, 247, 618, 303 }
        },
        // segment 7
        {
            { 239, 508, 284, 635 },
            {   4, 225, 123, 274 },
            { 165,   4, 209, 121 },
            { 375,   1, 435, 317 },
            { 486, 311, 636, 359 }
        },
        // segment 8
        {
            { 340, 534, 391, 637 },
            { 256, 382, 400, 417 },
            {  12, 150, 277, 208 },
            { 402, 144, 602, 199 },
            { 462, 375, 599, 435 }
        },
        // segment 9
        {
            { 498, 245, 622, 291 },
            { 308, 431, 452, 495 },
            {  89, 487, 136, 608 },
            { 154, 154, 208, 284 },
            { 433,  40, 493, 158 }
        },
    };
    
    /**
     * Ten blocks of ten rows of four shorts, twice the rows per block of trackSegments; the first
     * row {108, 403, 241, 428} has its third value 133 above the first and its fourth 25 above the
     * second. The trailing comma after the last row of segment 1 adds no element.
     */
    public static final short[][][] segmentBounds = {
        // segment 0
        {
            { 108, 403, 241, 428 },
            {  69, 410,  94, 520 },
            {  69, 530, 173, 557 },
            { 252, 532, 415, 556 },
            { 415, 404, 565, 428 },
            { 363, 162, 567, 187 },
            { 353,  53, 381, 156 },
            {  57,  51, 327,  77 },
            {  82,  84,  96, 263 },
            { 107, 242, 258, 268 }
        },
        // segment 1
        {
            { 345, 49, 578, 75 },
            {  53, 53,  78, 146 },
            {  95, 52, 227,  80 },
            { 224, 145, 311, 171 },
            { 52, 195, 77, 244},
            { 577, 104, 591, 380},
            { 145, 581, 583, 604},
            { 165, 469, 398, 492},
            { 284, 247, 421, 274},
            { 59, 370, 268, 393},
        },
        // segment 2
        {
            { 443, 418, 563, 441 },
            { 440, 228, 539, 250 },
            { 261, 54, 527, 77 },
            { 45, 55, 230, 75 },
            { 65, 149, 254, 172 },
            { 70, 266, 220, 283 },
            { 259, 337, 354, 358 },
            { 158, 418, 233, 452 },
            { 76, 442, 93, 560 },
            { 280, 550, 559, 570 }
        },
        // segment 3
        {
            { 43, 421, 358, 444 },
            { 354, 253, 380, 379 },
            { 82, 241, 340, 266 },
            { 93, 37, 207, 63 },
            { 203, 115, 571, 139 },
            { 568, 221, 586, 307 },
            { 491, 255, 517, 396 },
            { 456, 389, 475, 547 },
            { 292, 581, 560, 603 },
            { 39, 581, 274, 602 }
        },
        // segment 4
        {
            { 92, 37, 348, 58 },
            { 361, 38, 543, 60 },
            { 562, 42, 589, 131 },
            { 241, 135, 585, 154 },
            { 218, 291, 555, 313 },
            { 403, 321, 426, 461 },
            { 230, 470, 409, 491 },
            { 299, 565, 483, 586 },
            { 58, 560, 246, 582 },
            { 53, 287, 75, 458 }
        },
        // segment 5
        {
            { 272, 575, 524, 602 },
            { 111, 445, 299, 475 },
            { 82, 257, 105, 477 },
            { 110, 319, 294, 350 },
            { 106, 192, 233, 218 },
            { 198, 59, 332, 87 },
            { 393, 61, 593, 89 },
            { 405, 187, 549, 210 },
            { 402, 319, 539, 350 },
            { 531, 381, 556, 608 }
        },
        // segment 6
        {
            { 273, 111, 445, 143 },
            { 84, 52, 169, 78 },
            { 99, 146, 112, 257 },
            { 300, 305, 427, 326 },
            { 128, 429, 429, 452 },
            { 83, 430, 108, 588 },
            { 165, 557, 287, 584 },
            { 532, 489, 559, 585 },
            { 528, 176, 545, 335 },
            { 460, 108, 482, 208 }
        },
        // segment 7
        {
            { 66, 88, 81, 286 },
            { 31, 48, 220, 74 },
            { 286, 51, 567, 72 },
            { 304, 86, 324, 233 },
            { 308, 240, 486, 263 },
            { 556, 80, 573, 421 },
            { 454, 434, 588, 461 },
            { 430, 496, 457, 551 },
            { 206, 561, 322, 587 },
            { 50, 434, 179, 487 }
        },
        // segment 8
        {
            { 172, 450, 349, 473 },
            { 203, 260, 341, 347 },
            { 65, 263, 98, 347 },
            { 70, 62, 214, 96 },
            { 290, 63, 459, 96 },
            { 465, 68, 521, 204 },
            { 510, 318, 540, 493 },
            { 405, 576, 544, 606 },
            { 164, 576, 373, 606 },
            { 131, 452, 158, 600 }
        },
        // segment 9
        {
            { 353, 525, 540, 550 },
            { 360, 282, 421, 373 },
            { 167, 402, 231, 429 },
            { 51, 533, 187, 556 },
            { 32, 279, 46, 555 },
            { 107, 208, 250, 239 },
            { 209, 81, 323, 108 },
            { 401, 82, 578, 107 },
            { 549, 202, 573, 304 },
            { 544, 400, 572, 556 }
        }
    };
    
    /**
     * Two rows, each holding every value from 0 to 9 once, so each entry is a valid index into the
     * ten blocks of trackSegments or segmentBounds and no block repeats within a row.
     */
    public static final byte[][] routeIndices = {
        {4, 0, 8, 2, 5, 1, 7, 3, 9, 6},
        {6, 2, 7, 3, 8, 4, 9, 1, 5, 0}
    };
    
    /**
     * Five costs, the same count as the five part labels 10 to 14 listed in upgradeMenu; values
     * above 32767 would not fit in a short.
     */
    public static final short[] upgradeCosts = {
        100, 140, 180, 125, 2000
    };
    
    /**
     * All menu arrays below fit one layout: a group count, then per group a count n, one label
     * position and n further positions. Here there are 4 groups: {1, 0, 5}, {3, 6, 1, 2, 3}, {1,
     * 0, 4}, {1, 0, 7}; the second pairs label 6 with labels 1 to 3, for 1 + 3 + 5 + 3 + 3 = 15
     * bytes.
     */
    public static final byte[] modeMenu = {
        4, 1, 0, 5, 3, 6, 1, 2, 3, 1, 0, 4, 1, 0, 7
    };
    
    /**
     * Three groups; the middle one has n = 10, label 23 and ten copies of 24, the empty entry in
     * labels, giving 1 + 3 + 12 + 3 = 19 bytes.
     */
    public static final byte[] levelMenu = {
        3, 1, 5, 0, 10, 23, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 1, 30, 0
    };
    
    /**
     * Three groups; the middle one, n = 5, pairs label 9 with positions 10 to 14, as many as
     * upgradeCosts has entries.
     */
    public static final byte[] upgradeMenu = {
        3, 1, 0, 8, 5, 9, 10, 11, 12, 13, 14, 1, 0, 7
    };

    /**
     * Three one-value groups {1, 40, 0}, {1, 41, 0}, {1, 42, 0}: the text positions sit in the
     * label slot and each value is 0, the reverse of groups like {1, 0, 21}.
     */
    public static final byte[] difficultyMenu = {
        3, 1, 40, 0, 1, 41, 0, 1, 42, 0
    };
    
    /**
     * Two one-value groups with empty label 0 and values 21 and 22, giving 1 + 3 + 3 = 7 bytes.
     */
    public static final byte[] slotActionMenu = {
        2, 1, 0, 21, 1, 0, 22
    };
    
    /**
     * Two groups: n = 2 with label 6 and values 2 and 3, then n = 10 with label 23 and ten 24s,
     * for 1 + 4 + 12 = 17 bytes.
     */
    public static final byte[] highScoreMenu = {
        2, 2, 6, 2, 3, 10, 23, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24
    };
    
    /**
     * Five groups totalling 22 bytes: {1, 0, 38}, {4, 27, 48, 49, 50, 47}, {2, 28, 31, 32}, {3,
     * 44, 45, 46, 47}, {1, 0, 39}; position 47 appears in two groups.
     */
    public static final byte[] pauseMenu = {
        5, 1, 0, 38, 4, 27, 48, 49, 50, 47, 2, 28, 31, 32, 3, 44, 45, 46, 47, 1, 0, 39
    };
    
    /**
     * Holds the same {4, ...}, {2, ...} and {3, ...} groups as pauseMenu, with {1, 29, 0} between
     * the second and third and {1, 30, 0} last, again 22 bytes; a change to a shared group must be
     * made in both arrays to keep them alike.
     */
    public static final byte[] optionsMenu = {
        5, 4, 27, 48, 49, 50, 47, 2, 28, 31, 32, 1, 29, 0, 3, 44, 45, 46, 47, 1, 30, 0
    };
    
    /**
     * Three groups whose label positions 15 to 17 hold "1: " to "3: " and whose values 18 to 20
     * are empty strings in labels.
     */
    public static final byte[] slotMenu = {
        3, 1, 15, 18, 1, 16, 19, 1, 17, 20
    };
    

    /**
     * Positions 0, 18 to 20 and 24 are empty strings. Several texts repeat at separate positions
     * (Выход at 7, 37 and 59; Машина at 14 and 51; Выкл at 32 and 47), so editing one copy leaves
     * the others unchanged.
     */
    public static final String[] labels = {
        "",
        "Практика",
        "Knockout",
        "Pick & run",
        "Магазин",
        "Старт",
        "Мод: ",
        "Выход",
        "Купить",
        "Деталь: ",
        "Тормоз",
        "Коробка передач",
        "Двигатель",
        "Шины",
        "Машина",
        "1: ",
        "2: ",
        "3: ",
        "",
        "",
        "",
        "Продолжить",
        "Новая игра",
        "Трасса: ",
        "",
        "Нет",
        "Да",
        "Музыка: ",
        "Звуки: ",
        "Очистить рекорды",
        "Назад",
        "Вкл",
        "Выкл",
        "Новая игра",
        "Опции",
        "Рекорды",
        "Помощь",
        "Выход",
        "Вернуться на трассу",
        "О трассе",
        "Легко",
        "Нормально",
        "Сложно",
        "Закрыт",
        "Авто Ускорение: ",
        "Полное",
        "Полу",
        "Выкл",
        "Меню+Игра",
        "Меню",
        "Игра",
        "Машина",
        "вылетела",
        "Нажми любую клавишу...",
        "Публикация",
        "Разработка",
        "Выбор игрового слота",
        "Ок",
        "Назад",
        "Выход",
        "Слот",
        "Очистить рекорды?",
        "Новая игра?",
        "Игрок",
        "Рекорды",
        "Опции",
        "Поздравляю!",
        "Вы финишировали",
        "GAME IN ",
        "Все игровые моды",
        "Нокаут Мод",
        "Pick & run",
        "легко",
        "норма",
        "сложно",
        "трасса",
        "все уровни закончены",
        "Магазин",
        "цена",
        "нет",
        "деньги",
        "flag",
        "бонус за повреждение",
        "бонус за ускорение",
        "sec",
        "бонус шин",
        "бонус скорости",
        "бонус тормоза",
        "бонус прыжка",
        "Позиция",
        "Вы выграли",
        "Временной бонус",
        "Время закончилось",
        "Вы вылетели",
        "Вы проиграли",
        "RAGING THUNDER",
        "загрузка...",
        "Рекорд!",
        "Введите ваше имя",
        "Пусто",
        "Удалить"
    };
    
    /**
     * Three points forming a triangle symmetric about x = 0, with its apex at {0, -45} and its
     * base running from -18 to 18 at 37.
     */
    public static final byte[][] compassShape = {
        {0, -45},
        {-18, 37},
        {18, 37}
    };
    
    /**
     * Twenty-nine names in the same order as the 29 rows of spriteSizes; the trailing comma adds
     * no element.
     */
    public static final String[] spriteNames = {
        "lamp",
        "bridge",
        "construction_1",
        "construction_2",
        "barrel",
        "box",
        "coin",
        "pytajnik",
        "flag",
        "hud_arrow",
        "hud_green",
        "hud_lap",
        "hud_sp_1",
        "hud_sp_2",
        "hud_sp_3",
        "hud_sp_4",
        "hud_sp_5",
        "hud_sp_6",
        "hud_sp_7",
        "hud_speed",
        "launcher",
        "smoke",
        "finish_1",
        "finish_2",
        "construction_3",
        "tree",
        "bridge_2",
        "finish_1_rot",
        "finish_2_rot",
    };

    /**
     * Row i pairs two bytes with name i of spriteNames; finish_1 {42, 12} and finish_1_rot {12,
     * 42} have their values swapped, as do finish_2 {49, 2} and finish_2_rot {2, 49}, so changing
     * one row of such a pair breaks the swap unless its partner changes too.
     */
    public static final byte[][] spriteSizes = {
        {36, 39},
        {64, 20},
        {16, 12},
        {11, 18},
        {16, 16},
        {16, 16},
        {16, 16},
        {16, 16},
        {20, 20},
        {32, 32},
        {27, 27},
        {27, 29},
        {5, 11},
        {8, 13},
        {12, 16},
        {16, 21},
        {20, 24},
        {23, 20},
        {18, 11},
        {67, 38},
        {40, 42},
        {10, 10},
        {42, 12},
        {49, 2},
        {8, 9},
        {42, 76},
        {114, 69},
        {12, 42},
        {2, 49}
    };

    /**
     * Fourteen bare names, without the leading "/" and extension that soundPaths carries.
     */
    public static final String[] imageNames = {
        "fire_1",
        "fire_2",
        "piston",
        "1st_screen",
        "back_1",
        "back_2",
        "ragingth_logo",
        "icon_brake",
        "icon_accel",
        "icon_maxspeed",
        "icon_tire",
        "cars",
        "logo_polarbit",
        "blaze_logo"
    };

    /**
     * Five absolute resource paths starting with "/", numbered 0 to 4 in array order.
     */
    public static final String[] soundPaths = {
        "/sound_0.wav",
        "/sound_1.wav",
        "/sound_2.wav",
        "/sound_3.wav",
        "/sound_4.wav"
    };
    
    /**
     * Sixty-four shorts rising from 0 to 32767, the largest short, in steps that shrink from 804
     * at the start to 39 at the end.
     */
    public static final short[] frameOffsets = {
        0, 804, 1607, 2410, 3211, 4011, 4808, 5602, 6392, 7179, 7961,
        8739, 9512, 10278, 11039, 11793, 12539, 13278, 14010, 14732,
        15446, 16151, 16846, 17530, 18204, 18868, 19519, 20159, 20787,
        21403, 22005, 22594, 23170, 23732, 24279, 24812, 25330, 25832,
        26319, 26790, 27245, 27684, 28106, 28511, 28898, 29269, 29621,
        29956, 30273, 30572, 30852, 31114, 31357, 31581, 31785, 31971,
        32138, 32285, 32413, 32521, 32610, 32679, 32728, 32767
    };
}
