/*
 * Translates an int code into a second int through a fixed table that is built once and then only
 * read. The static initializer fills a private HashMap with 751 key/value pairs when the class is
 * first initialized. The single static method, toUnicode, answers each query with one map lookup.
 * Keys not in the table produce null rather than a computed fallback, so callers must handle that
 * case. No call order is needed: the JVM finishes class initialization before toUnicode can run,
 * and nothing in the class writes to the map afterwards.
 */
package com.privitra;

import java.util.HashMap;
import java.util.Map;

/**
 * Declared final and holds only static members, so there is no per-instance state. The implicit
 * default constructor still exists, but an instance adds nothing over calling toUnicode
 * statically. Every lookup goes through the one shared table below.
 */
public final class KeysymToUnicode {
    /**
     * Holds the whole table with boxed Integer keys and values, so each int passed to toUnicode is
     * autoboxed before hashing. The field is not final, but the static block is its only
     * assignment, so it stays fixed after class initialization. Any change that mutates the map
     * after startup would need its own coordination. HashMap does no locking, and visibility
     * across threads currently rests on class-initialization ordering alone.
     */
    private static Map<Integer, Integer> keysymToUnicode;
    
  

    
    static {
        // Created with the default capacity, so the backing array is enlarged several times while
        // the 751 entries below are inserted; that cost is paid once, during class initialization.
        // Insertion order has no effect on lookups. If a key were put twice, the later value would
        // silently replace the earlier one, so a new entry should be checked against the existing
        // keys first.
        keysymToUnicode = new HashMap<Integer, Integer>();
        // Keys run from 0x1a1 to 0x1ff. Values are written in decimal (258 to 733) up to the 0x47e
        // entry, where the table switches to hex literals; both forms are the same int to the map.
        // The block has gaps: toUnicode(0x1a1) returns 260, but toUnicode(0x1a4) returns null.
        // Most keys in 0x1a1..0x1af have a partner at key + 0x10 whose value is one higher (0x1a3
        // → 321, 0x1b3 → 322). The 0x1a2/0x1b2 pair (728, 731) does not follow that step.
        keysymToUnicode.put(0x1a1, 260);
        keysymToUnicode.put(0x1a2, 728);
        keysymToUnicode.put(0x1a3, 321);
        keysymToUnicode.put(0x1a5, 317);
        keysymToUnicode.put(0x1a6, 346);
        keysymToUnicode.put(0x1a9, 352);
        keysymToUnicode.put(0x1aa, 350);
        keysymToUnicode.put(0x1ab, 356);
        keysymToUnicode.put(0x1ac, 377);
        keysymToUnicode.put(0x1ae, 381);
        keysymToUnicode.put(0x1af, 379);
        keysymToUnicode.put(0x1b1, 261);
        keysymToUnicode.put(0x1b2, 731);
        keysymToUnicode.put(0x1b3, 322);
        keysymToUnicode.put(0x1b5, 318);
        keysymToUnicode.put(0x1b6, 347);
        keysymToUnicode.put(0x1b7, 711);
        keysymToUnicode.put(0x1b9, 353);
        keysymToUnicode.put(0x1ba, 351);
        keysymToUnicode.put(0x1bb, 357);
        keysymToUnicode.put(0x1bc, 378);
        keysymToUnicode.put(0x1bd, 733);
        keysymToUnicode.put(0x1be, 382);
        keysymToUnicode.put(0x1bf, 380);
        // Each key from 0x1c0 to 0x1de has a partner at key + 0x20 whose value is exactly one
        // higher, for example 0x1c6 → 262 with 0x1e6 → 263, and 0x1de → 354 with 0x1fe → 355. The
        // final key 0x1ff → 729 has no such partner, and 0x1df returns null.
        keysymToUnicode.put(0x1c0, 340);
        keysymToUnicode.put(0x1c3, 258);
        keysymToUnicode.put(0x1c5, 313);
        keysymToUnicode.put(0x1c6, 262);
        keysymToUnicode.put(0x1c8, 268);
        keysymToUnicode.put(0x1ca, 280);
        keysymToUnicode.put(0x1cc, 282);
        keysymToUnicode.put(0x1cf, 270);
        keysymToUnicode.put(0x1d0, 272);
        keysymToUnicode.put(0x1d1, 323);
        keysymToUnicode.put(0x1d2, 327);
        keysymToUnicode.put(0x1d5, 336);
        keysymToUnicode.put(0x1d8, 344);
        keysymToUnicode.put(0x1d9, 366);
        keysymToUnicode.put(0x1db, 368);
        keysymToUnicode.put(0x1de, 354);
        keysymToUnicode.put(0x1e0, 341);
        keysymToUnicode.put(0x1e3, 259);
        keysymToUnicode.put(0x1e5, 314);
        keysymToUnicode.put(0x1e6, 263);
        keysymToUnicode.put(0x1e8, 269);
        keysymToUnicode.put(0x1ea, 281);
        keysymToUnicode.put(0x1ec, 283);
        keysymToUnicode.put(0x1ef, 271);
        keysymToUnicode.put(0x1f0, 273);
        keysymToUnicode.put(0x1f1, 324);
        keysymToUnicode.put(0x1f2, 328);
        keysymToUnicode.put(0x1f5, 337);
        keysymToUnicode.put(0x1f8, 345);
        keysymToUnicode.put(0x1f9, 367);
        keysymToUnicode.put(0x1fb, 369);
        keysymToUnicode.put(0x1fe, 355);
        keysymToUnicode.put(0x1ff, 729);
        // Keys run from 0x2a1 to 0x2fe, with values from 264 to 365. Every key from 0x2a1 to 0x2ac
        // has a partner at key + 0x10 whose value is one higher (0x2a6 → 292, 0x2b6 → 293). Every
        // key from 0x2c5 to 0x2de has a partner at key + 0x20 whose value is one higher (0x2d8 →
        // 284, 0x2f8 → 285). Editing one side of a pair without the other breaks that regularity.
        keysymToUnicode.put(0x2a1, 294);
        keysymToUnicode.put(0x2a6, 292);
        keysymToUnicode.put(0x2a9, 304);
        keysymToUnicode.put(0x2ab, 286);
        keysymToUnicode.put(0x2ac, 308);
        keysymToUnicode.put(0x2b1, 295);
        keysymToUnicode.put(0x2b6, 293);
        keysymToUnicode.put(0x2b9, 305);
        keysymToUnicode.put(0x2bb, 287);
        keysymToUnicode.put(0x2bc, 309);
        keysymToUnicode.put(0x2c5, 266);
        keysymToUnicode.put(0x2c6, 264);
        keysymToUnicode.put(0x2d5, 288);
        keysymToUnicode.put(0x2d8, 284);
        keysymToUnicode.put(0x2dd, 364);
        keysymToUnicode.put(0x2de, 348);
        keysymToUnicode.put(0x2e5, 267);
        keysymToUnicode.put(0x2e6, 265);
        keysymToUnicode.put(0x2f5, 289);
        keysymToUnicode.put(0x2f8, 285);
        keysymToUnicode.put(0x2fd, 365);
        keysymToUnicode.put(0x2fe, 349);
        // Keys run from 0x3a2 to 0x3fe, with values from 256 to 371, and follow the same pairing
        // as the blocks above. Each key from 0x3a3 to 0x3ac has a key + 0x10 partner whose value
        // is one higher (0x3a5 → 296, 0x3b5 → 297). Each key from 0x3c0 to 0x3de has a key + 0x20
        // partner whose value is one higher (0x3c0 → 256, 0x3e0 → 257). 0x3a2 → 312 stands alone,
        // and 0x3bd/0x3bf (330, 331) pair across a step of two.
        keysymToUnicode.put(0x3a2, 312);
        keysymToUnicode.put(0x3a3, 342);
        keysymToUnicode.put(0x3a5, 296);
        keysymToUnicode.put(0x3a6, 315);
        keysymToUnicode.put(0x3aa, 274);
        keysymToUnicode.put(0x3ab, 290);
        keysymToUnicode.put(0x3ac, 358);
        keysymToUnicode.put(0x3b3, 343);
        keysymToUnicode.put(0x3b5, 297);
        keysymToUnicode.put(0x3b6, 316);
        keysymToUnicode.put(0x3ba, 275);
        keysymToUnicode.put(0x3bb, 291);
        keysymToUnicode.put(0x3bc, 359);
        keysymToUnicode.put(0x3bd, 330);
        keysymToUnicode.put(0x3bf, 331);
        keysymToUnicode.put(0x3c0, 256);
        keysymToUnicode.put(0x3c7, 302);
        keysymToUnicode.put(0x3cc, 278);
        keysymToUnicode.put(0x3cf, 298);
        keysymToUnicode.put(0x3d1, 325);
        keysymToUnicode.put(0x3d2, 332);
        keysymToUnicode.put(0x3d3, 310);
        keysymToUnicode.put(0x3d9, 370);
        keysymToUnicode.put(0x3dd, 360);
        keysymToUnicode.put(0x3de, 362);
        keysymToUnicode.put(0x3e0, 257);
        keysymToUnicode.put(0x3e7, 303);
        keysymToUnicode.put(0x3ec, 279);
        keysymToUnicode.put(0x3ef, 299);
        keysymToUnicode.put(0x3f1, 326);
        keysymToUnicode.put(0x3f2, 333);
        keysymToUnicode.put(0x3f3, 311);
        keysymToUnicode.put(0x3f9, 371);
        keysymToUnicode.put(0x3fd, 361);
        keysymToUnicode.put(0x3fe, 363);
        // A lone key below the 0x4a1 run: 0x47e returns 0x203e, while the neighbouring keys 0x47d
        // and 0x47f return null.
        keysymToUnicode.put(0x47e, 0x203e);
        // Sixty-three consecutive keys, 0x4a1 through 0x4df, with no gaps, so every key in that
        // span returns a value. The values all lie between 0x3001 and 0x30fc but do not rise with
        // the key, so no single offset reproduces them. For example, 0x4a1 → 0x3002 while 0x4a4 →
        // 0x3001, and the last two keys, 0x4de and 0x4df, drop to 0x309b and 0x309c.
        keysymToUnicode.put(0x4a1, 0x3002);
        keysymToUnicode.put(0x4a2, 0x300c);
        keysymToUnicode.put(0x4a3, 0x300d);
        keysymToUnicode.put(0x4a4, 0x3001);
        keysymToUnicode.put(0x4a5, 0x30fb);
        keysymToUnicode.put(0x4a6, 0x30f2);
        keysymToUnicode.put(0x4a7, 0x30a1);
        keysymToUnicode.put(0x4a8, 0x30a3);
        keysymToUnicode.put(0x4a9, 0x30a5);
        keysymToUnicode.put(0x4aa, 0x30a7);
        keysymToUnicode.put(0x4ab, 0x30a9);
        keysymToUnicode.put(0x4ac, 0x30e3);
        keysymToUnicode.put(0x4ad, 0x30e5);
        keysymToUnicode.put(0x4ae, 0x30e7);
        keysymToUnicode.put(0x4af, 0x30c3);
        keysymToUnicode.put(0x4b0, 0x30fc);
        keysymToUnicode.put(0x4b1, 0x30a2);
        keysymToUnicode.put(0x4b2, 0x30a4);
        keysymToUnicode.put(0x4b3, 0x30a6);
        keysymToUnicode.put(0x4b4, 0x30a8);
        keysymToUnicode.put(0x4b5, 0x30aa);
        keysymToUnicode.put(0x4b6, 0x30ab);
        keysymToUnicode.put(0x4b7, 0x30ad);
        keysymToUnicode.put(0x4b8, 0x30af);
        keysymToUnicode.put(0x4b9, 0x30b1);
        keysymToUnicode.put(0x4ba, 0x30b3);
        keysymToUnicode.put(0x4bb, 0x30b5);
        keysymToUnicode.put(0x4bc, 0x30b7);
        keysymToUnicode.put(0x4bd, 0x30b9);
        keysymToUnicode.put(0x4be, 0x30bb);
        keysymToUnicode.put(0x4bf, 0x30bd);
        keysymToUnicode.put(0x4c0, 0x30bf);
        keysymToUnicode.put(0x4c1, 0x30c1);
        keysymToUnicode.put(0x4c2, 0x30c4);
        keysymToUnicode.put(0x4c3, 0x30c6);
        keysymToUnicode.put(0x4c4, 0x30c8);
        keysymToUnicode.put(0x4c5, 0x30ca);
        keysymToUnicode.put(0x4c6, 0x30cb);
        keysymToUnicode.put(0x4c7, 0x30cc);
        keysymToUnicode.put(0x4c8, 0x30cd);
        keysymToUnicode.put(0x4c9, 0x30ce);
        keysymToUnicode.put(0x4ca, 0x30cf);
        keysymToUnicode.put(0x4cb, 0x30d2);
        keysymToUnicode.put(0x4cc, 0x30d5);
        keysymToUnicode.put(0x4cd, 0x30d8);
        keysymToUnicode.put(0x4ce, 0x30db);
        keysymToUnicode.put(0x4cf, 0x30de);
        keysymToUnicode.put(0x4d0, 0x30df);
        keysymToUnicode.put(0x4d1, 0x30e0);
        keysymToUnicode.put(0x4d2, 0x30e1);
        keysymToUnicode.put(0x4d3, 0x30e2);
        keysymToUnicode.put(0x4d4, 0x30e4);
        keysymToUnicode.put(0x4d5, 0x30e6);
        keysymToUnicode.put(0x4d6, 0x30e8);
        keysymToUnicode.put(0x4d7, 0x30e9);
        keysymToUnicode.put(0x4d8, 0x30ea);
        keysymToUnicode.put(0x4d9, 0x30eb);
        keysymToUnicode.put(0x4da, 0x30ec);
        keysymToUnicode.put(0x4db, 0x30ed);
        keysymToUnicode.put(0x4dc, 0x30ef);
        keysymToUnicode.put(0x4dd, 0x30f3);
        keysymToUnicode.put(0x4de, 0x309b);
        keysymToUnicode.put(0x4df, 0x309c);
        // In this block every value equals the key plus 0x60, for example 0x5c8 + 0x60 = 0x628 and
        // 0x5ac + 0x60 = 0x60c. A lookup still succeeds only for the 48 listed keys. The keys
        // 0x5ad..0x5ba, 0x5bc..0x5be, 0x5c0 and 0x5db..0x5df are absent and return null, even
        // though the offset would give them a value.
        keysymToUnicode.put(0x5ac, 0x60c);
        keysymToUnicode.put(0x5bb, 0x61b);
        keysymToUnicode.put(0x5bf, 0x61f);
        keysymToUnicode.put(0x5c1, 0x621);
        keysymToUnicode.put(0x5c2, 0x622);
        keysymToUnicode.put(0x5c3, 0x623);
        keysymToUnicode.put(0x5c4, 0x624);
        keysymToUnicode.put(0x5c5, 0x625);
        keysymToUnicode.put(0x5c6, 0x626);
        keysymToUnicode.put(0x5c7, 0x627);
        keysymToUnicode.put(0x5c8, 0x628);
        keysymToUnicode.put(0x5c9, 0x629);
        keysymToUnicode.put(0x5ca, 0x62a);
        keysymToUnicode.put(0x5cb, 0x62b);
        keysymToUnicode.put(0x5cc, 0x62c);
        keysymToUnicode.put(0x5cd, 0x62d);
        keysymToUnicode.put(0x5ce, 0x62e);
        keysymToUnicode.put(0x5cf, 0x62f);
        keysymToUnicode.put(0x5d0, 0x630);
        keysymToUnicode.put(0x5d1, 0x631);
        keysymToUnicode.put(0x5d2, 0x632);
        keysymToUnicode.put(0x5d3, 0x633);
        keysymToUnicode.put(0x5d4, 0x634);
        keysymToUnicode.put(0x5d5, 0x635);
        keysymToUnicode.put(0x5d6, 0x636);
        keysymToUnicode.put(0x5d7, 0x637);
        keysymToUnicode.put(0x5d8, 0x638);
        keysymToUnicode.put(0x5d9, 0x639);
        keysymToUnicode.put(0x5da, 0x63a);
        keysymToUnicode.put(0x5e0, 0x640);
        keysymToUnicode.put(0x5e1, 0x641);
        keysymToUnicode.put(0x5e2, 0x642);
        keysymToUnicode.put(0x5e3, 0x643);
        keysymToUnicode.put(0x5e4, 0x644);
        keysymToUnicode.put(0x5e5, 0x645);
        keysymToUnicode.put(0x5e6, 0x646);
        keysymToUnicode.put(0x5e7, 0x647);
        keysymToUnicode.put(0x5e8, 0x648);
        keysymToUnicode.put(0x5e9, 0x649);
        keysymToUnicode.put(0x5ea, 0x64a);
        keysymToUnicode.put(0x5eb, 0x64b);
        keysymToUnicode.put(0x5ec, 0x64c);
        keysymToUnicode.put(0x5ed, 0x64d);
        keysymToUnicode.put(0x5ee, 0x64e);
        keysymToUnicode.put(0x5ef, 0x64f);
        keysymToUnicode.put(0x5f0, 0x650);
        keysymToUnicode.put(0x5f1, 0x651);
        keysymToUnicode.put(0x5f2, 0x652);
        // Fourteen keys, 0x6a1..0x6af (0x6ad is absent), have partners at key + 0x10 in
        // 0x6b1..0x6bf (0x6bd is absent). Each partner's value is exactly 0x50 lower, for example
        // 0x6a1 → 0x452 and 0x6b1 → 0x402. Within the run the values are not in key order: 0x6a3 →
        // 0x451 sits between 0x6a2 → 0x453 and 0x6a4 → 0x454.
        keysymToUnicode.put(0x6a1, 0x452);
        keysymToUnicode.put(0x6a2, 0x453);
        keysymToUnicode.put(0x6a3, 0x451);
        keysymToUnicode.put(0x6a4, 0x454);
        keysymToUnicode.put(0x6a5, 0x455);
        keysymToUnicode.put(0x6a6, 0x456);
        keysymToUnicode.put(0x6a7, 0x457);
        keysymToUnicode.put(0x6a8, 0x458);
        keysymToUnicode.put(0x6a9, 0x459);
        keysymToUnicode.put(0x6aa, 0x45a);
        keysymToUnicode.put(0x6ab, 0x45b);
        keysymToUnicode.put(0x6ac, 0x45c);
        keysymToUnicode.put(0x6ae, 0x45e);
        keysymToUnicode.put(0x6af, 0x45f);
        // 0x6b0 → 0x2116 lies far outside the 0x401..0x45f range of its neighbours, and there is
        // no matching entry at 0x6a0, which returns null.
        keysymToUnicode.put(0x6b0, 0x2116);
        keysymToUnicode.put(0x6b1, 0x402);
        keysymToUnicode.put(0x6b2, 0x403);
        keysymToUnicode.put(0x6b3, 0x401);
        keysymToUnicode.put(0x6b4, 0x404);
        keysymToUnicode.put(0x6b5, 0x405);
        keysymToUnicode.put(0x6b6, 0x406);
        keysymToUnicode.put(0x6b7, 0x407);
        keysymToUnicode.put(0x6b8, 0x408);
        keysymToUnicode.put(0x6b9, 0x409);
        keysymToUnicode.put(0x6ba, 0x40a);
        keysymToUnicode.put(0x6bb, 0x40b);
        keysymToUnicode.put(0x6bc, 0x40c);
        keysymToUnicode.put(0x6be, 0x40e);
        keysymToUnicode.put(0x6bf, 0x40f);
        // Keys 0x6c0..0x6df form a complete 32-entry run. The next 32 keys, 0x6e0..0x6ff, repeat
        // it with every value exactly 0x20 lower (0x6c1 → 0x430 and 0x6e1 → 0x410; 0x6df → 0x44a
        // and 0x6ff → 0x42a). Inside each run the values jump around, for example 0x6c0 → 0x44e
        // then 0x6c1 → 0x430, so neither run reduces to a single offset from its keys.
        keysymToUnicode.put(0x6c0, 0x44e);
        keysymToUnicode.put(0x6c1, 0x430);
        keysymToUnicode.put(0x6c2, 0x431);
        keysymToUnicode.put(0x6c3, 0x446);
        keysymToUnicode.put(0x6c4, 0x434);
        keysymToUnicode.put(0x6c5, 0x435);
        keysymToUnicode.put(0x6c6, 0x444);
        keysymToUnicode.put(0x6c7, 0x433);
        keysymToUnicode.put(0x6c8, 0x445);
        keysymToUnicode.put(0x6c9, 0x438);
        keysymToUnicode.put(0x6ca, 0x439);
        keysymToUnicode.put(0x6cb, 0x43a);
        keysymToUnicode.put(0x6cc, 0x43b);
        keysymToUnicode.put(0x6cd, 0x43c);
        keysymToUnicode.put(0x6ce, 0x43d);
        keysymToUnicode.put(0x6cf, 0x43e);
        keysymToUnicode.put(0x6d0, 0x43f);
        keysymToUnicode.put(0x6d1, 0x44f);
        keysymToUnicode.put(0x6d2, 0x440);
        keysymToUnicode.put(0x6d3, 0x441);
        keysymToUnicode.put(0x6d4, 0x442);
        keysymToUnicode.put(0x6d5, 0x443);
        keysymToUnicode.put(0x6d6, 0x436);
        keysymToUnicode.put(0x6d7, 0x432);
        keysymToUnicode.put(0x6d8, 0x44c);
        keysymToUnicode.put(0x6d9, 0x44b);
        keysymToUnicode.put(0x6da, 0x437);
        keysymToUnicode.put(0x6db, 0x448);
        keysymToUnicode.put(0x6dc, 0x44d);
        keysymToUnicode.put(0x6dd, 0x449);
        keysymToUnicode.put(0x6de, 0x447);
        keysymToUnicode.put(0x6df, 0x44a);
        keysymToUnicode.put(0x6e0, 0x42e);
        keysymToUnicode.put(0x6e1, 0x410);
        keysymToUnicode.put(0x6e2, 0x411);
        keysymToUnicode.put(0x6e3, 0x426);
        keysymToUnicode.put(0x6e4, 0x414);
        keysymToUnicode.put(0x6e5, 0x415);
        keysymToUnicode.put(0x6e6, 0x424);
        keysymToUnicode.put(0x6e7, 0x413);
        keysymToUnicode.put(0x6e8, 0x425);
        keysymToUnicode.put(0x6e9, 0x418);
        keysymToUnicode.put(0x6ea, 0x419);
        keysymToUnicode.put(0x6eb, 0x41a);
        keysymToUnicode.put(0x6ec, 0x41b);
        keysymToUnicode.put(0x6ed, 0x41c);
        keysymToUnicode.put(0x6ee, 0x41d);
        keysymToUnicode.put(0x6ef, 0x41e);
        keysymToUnicode.put(0x6f0, 0x41f);
        keysymToUnicode.put(0x6f1, 0x42f);
        keysymToUnicode.put(0x6f2, 0x420);
        keysymToUnicode.put(0x6f3, 0x421);
        keysymToUnicode.put(0x6f4, 0x422);
        keysymToUnicode.put(0x6f5, 0x423);
        keysymToUnicode.put(0x6f6, 0x416);
        keysymToUnicode.put(0x6f7, 0x412);
        keysymToUnicode.put(0x6f8, 0x42c);
        keysymToUnicode.put(0x6f9, 0x42b);
        keysymToUnicode.put(0x6fa, 0x417);
        keysymToUnicode.put(0x6fb, 0x428);
        keysymToUnicode.put(0x6fc, 0x42d);
        keysymToUnicode.put(0x6fd, 0x429);
        keysymToUnicode.put(0x6fe, 0x427);
        keysymToUnicode.put(0x6ff, 0x42a);
        // Keys run from 0x7a1 to 0x7bb. The keys 0x7a6, 0x7aa, 0x7ac, 0x7ad and 0x7b0 are absent
        // and return null. 0x7af → 0x2015 lies far outside the 0x385..0x3ce range of the other
        // values here.
        keysymToUnicode.put(0x7a1, 0x386);
        keysymToUnicode.put(0x7a2, 0x388);
        keysymToUnicode.put(0x7a3, 0x389);
        keysymToUnicode.put(0x7a4, 0x38a);
        keysymToUnicode.put(0x7a5, 0x3aa);
        keysymToUnicode.put(0x7a7, 0x38c);
        keysymToUnicode.put(0x7a8, 0x38e);
        keysymToUnicode.put(0x7a9, 0x3ab);
        keysymToUnicode.put(0x7ab, 0x38f);
        keysymToUnicode.put(0x7ae, 0x385);
        keysymToUnicode.put(0x7af, 0x2015);
        keysymToUnicode.put(0x7b1, 0x3ac);
        keysymToUnicode.put(0x7b2, 0x3ad);
        keysymToUnicode.put(0x7b3, 0x3ae);
        keysymToUnicode.put(0x7b4, 0x3af);
        keysymToUnicode.put(0x7b5, 0x3ca);
        keysymToUnicode.put(0x7b6, 0x390);
        keysymToUnicode.put(0x7b7, 0x3cc);
        keysymToUnicode.put(0x7b8, 0x3cd);
        keysymToUnicode.put(0x7b9, 0x3cb);
        keysymToUnicode.put(0x7ba, 0x3b0);
        keysymToUnicode.put(0x7bb, 0x3ce);
        // For 0x7c1..0x7d9 and 0x7e1..0x7f9, the value is the key minus 0x430 for every listed key
        // but three. For example, 0x7c5 - 0x430 = 0x395, as listed. The exceptions, 0x7d2 → 0x3a3,
        // 0x7f2 → 0x3c3 and 0x7f3 → 0x3c2, are off by one. 0x7d3 is absent, so the upper run has
        // 24 entries and the lower run 25. Each key in the upper run also has a partner 0x20
        // higher whose value is 0x20 higher.
        keysymToUnicode.put(0x7c1, 0x391);
        keysymToUnicode.put(0x7c2, 0x392);
        keysymToUnicode.put(0x7c3, 0x393);
        keysymToUnicode.put(0x7c4, 0x394);
        keysymToUnicode.put(0x7c5, 0x395);
        keysymToUnicode.put(0x7c6, 0x396);
        keysymToUnicode.put(0x7c7, 0x397);
        keysymToUnicode.put(0x7c8, 0x398);
        keysymToUnicode.put(0x7c9, 0x399);
        keysymToUnicode.put(0x7ca, 0x39a);
        keysymToUnicode.put(0x7cb, 0x39b);
        keysymToUnicode.put(0x7cc, 0x39c);
        keysymToUnicode.put(0x7cd, 0x39d);
        keysymToUnicode.put(0x7ce, 0x39e);
        keysymToUnicode.put(0x7cf, 0x39f);
        keysymToUnicode.put(0x7d0, 0x3a0);
        keysymToUnicode.put(0x7d1, 0x3a1);
        keysymToUnicode.put(0x7d2, 0x3a3);
        keysymToUnicode.put(0x7d4, 0x3a4);
        keysymToUnicode.put(0x7d5, 0x3a5);
        keysymToUnicode.put(0x7d6, 0x3a6);
        keysymToUnicode.put(0x7d7, 0x3a7);
        keysymToUnicode.put(0x7d8, 0x3a8);
        keysymToUnicode.put(0x7d9, 0x3a9);
        keysymToUnicode.put(0x7e1, 0x3b1);
        keysymToUnicode.put(0x7e2, 0x3b2);
        keysymToUnicode.put(0x7e3, 0x3b3);
        keysymToUnicode.put(0x7e4, 0x3b4);
        keysymToUnicode.put(0x7e5, 0x3b5);
        keysymToUnicode.put(0x7e6, 0x3b6);
        keysymToUnicode.put(0x7e7, 0x3b7);
        keysymToUnicode.put(0x7e8, 0x3b8);
        keysymToUnicode.put(0x7e9, 0x3b9);
        keysymToUnicode.put(0x7ea, 0x3ba);
        keysymToUnicode.put(0x7eb, 0x3bb);
        keysymToUnicode.put(0x7ec, 0x3bc);
        keysymToUnicode.put(0x7ed, 0x3bd);
        keysymToUnicode.put(0x7ee, 0x3be);
        keysymToUnicode.put(0x7ef, 0x3bf);
        keysymToUnicode.put(0x7f0, 0x3c0);
        keysymToUnicode.put(0x7f1, 0x3c1);
        keysymToUnicode.put(0x7f2, 0x3c3);
        keysymToUnicode.put(0x7f3, 0x3c2);
        keysymToUnicode.put(0x7f4, 0x3c4);
        keysymToUnicode.put(0x7f5, 0x3c5);
        keysymToUnicode.put(0x7f6, 0x3c6);
        keysymToUnicode.put(0x7f7, 0x3c7);
        keysymToUnicode.put(0x7f8, 0x3c8);
        keysymToUnicode.put(0x7f9, 0x3c9);
        // Sixteen consecutive keys, 0x8a1..0x8b0, are followed by sparse keys up to 0x8fe. Values
        // range from 0x0192 (for 0x8f6) to 0x250c in no order linked to the key, so each entry
        // stands on its own.
        keysymToUnicode.put(0x8a1, 0x23b7);
        keysymToUnicode.put(0x8a2, 0x250c);
        keysymToUnicode.put(0x8a3, 0x2500);
        keysymToUnicode.put(0x8a4, 0x2320);
        keysymToUnicode.put(0x8a5, 0x2321);
        keysymToUnicode.put(0x8a6, 0x2502);
        keysymToUnicode.put(0x8a7, 0x23a1);
        keysymToUnicode.put(0x8a8, 0x23a3);
        keysymToUnicode.put(0x8a9, 0x23a4);
        keysymToUnicode.put(0x8aa, 0x23a6);
        keysymToUnicode.put(0x8ab, 0x239b);
        keysymToUnicode.put(0x8ac, 0x239d);
        keysymToUnicode.put(0x8ad, 0x239e);
        keysymToUnicode.put(0x8ae, 0x23a0);
        keysymToUnicode.put(0x8af, 0x23a8);
        keysymToUnicode.put(0x8b0, 0x23ac);
        keysymToUnicode.put(0x8bc, 0x2264);
        keysymToUnicode.put(0x8bd, 0x2260);
        keysymToUnicode.put(0x8be, 0x2265);
        keysymToUnicode.put(0x8bf, 0x222b);
        keysymToUnicode.put(0x8c0, 0x2234);
        keysymToUnicode.put(0x8c1, 0x221d);
        keysymToUnicode.put(0x8c2, 0x221e);
        keysymToUnicode.put(0x8c5, 0x2207);
        keysymToUnicode.put(0x8c8, 0x223c);
        keysymToUnicode.put(0x8c9, 0x2243);
        keysymToUnicode.put(0x8cd, 0x21d4);
        keysymToUnicode.put(0x8ce, 0x21d2);
        keysymToUnicode.put(0x8cf, 0x2261);
        keysymToUnicode.put(0x8d6, 0x221a);
        keysymToUnicode.put(0x8da, 0x2282);
        keysymToUnicode.put(0x8db, 0x2283);
        keysymToUnicode.put(0x8dc, 0x2229);
        keysymToUnicode.put(0x8dd, 0x222a);
        keysymToUnicode.put(0x8de, 0x2227);
        keysymToUnicode.put(0x8df, 0x2228);
        keysymToUnicode.put(0x8ef, 0x2202);
        keysymToUnicode.put(0x8f6, 0x0192);
        keysymToUnicode.put(0x8fb, 0x2190);
        keysymToUnicode.put(0x8fc, 0x2191);
        keysymToUnicode.put(0x8fd, 0x2192);
        keysymToUnicode.put(0x8fe, 0x2193);
        // Keys run from 0x9e0 to 0x9f7, with values from 0x23ba to 0x25c6. The keys 0x9e6, 0x9e7,
        // 0x9ec and 0x9f1 are absent, so those four return null despite lying inside the span.
        keysymToUnicode.put(0x9e0, 0x25c6);
        keysymToUnicode.put(0x9e1, 0x2592);
        keysymToUnicode.put(0x9e2, 0x2409);
        keysymToUnicode.put(0x9e3, 0x240c);
        keysymToUnicode.put(0x9e4, 0x240d);
        keysymToUnicode.put(0x9e5, 0x240a);
        keysymToUnicode.put(0x9e8, 0x2424);
        keysymToUnicode.put(0x9e9, 0x240b);
        keysymToUnicode.put(0x9ea, 0x2518);
        keysymToUnicode.put(0x9eb, 0x2510);
        keysymToUnicode.put(0x9ed, 0x2514);
        keysymToUnicode.put(0x9ee, 0x253c);
        keysymToUnicode.put(0x9ef, 0x23ba);
        keysymToUnicode.put(0x9f0, 0x23bb);
        keysymToUnicode.put(0x9f2, 0x23bc);
        keysymToUnicode.put(0x9f3, 0x23bd);
        keysymToUnicode.put(0x9f4, 0x251c);
        keysymToUnicode.put(0x9f5, 0x2524);
        keysymToUnicode.put(0x9f6, 0x2534);
        keysymToUnicode.put(0x9f7, 0x252c);
        // The largest block: 77 keys between 0xaa1 and 0xafe, with values between 0x2002 and
        // 0x2720. Gaps are frequent; for example, 0xaab..0xaad, 0xab9, 0xaba and 0xabd all return
        // null.
        keysymToUnicode.put(0xaa1, 0x2003);
        keysymToUnicode.put(0xaa2, 0x2002);
        keysymToUnicode.put(0xaa3, 0x2004);
        keysymToUnicode.put(0xaa4, 0x2005);
        keysymToUnicode.put(0xaa5, 0x2007);
        keysymToUnicode.put(0xaa6, 0x2008);
        keysymToUnicode.put(0xaa7, 0x2009);
        keysymToUnicode.put(0xaa8, 0x200a);
        keysymToUnicode.put(0xaa9, 0x2014);
        keysymToUnicode.put(0xaaa, 0x2013);
        keysymToUnicode.put(0xaae, 0x2026);
        keysymToUnicode.put(0xaaf, 0x2025);
        keysymToUnicode.put(0xab0, 0x2153);
        keysymToUnicode.put(0xab1, 0x2154);
        keysymToUnicode.put(0xab2, 0x2155);
        keysymToUnicode.put(0xab3, 0x2156);
        keysymToUnicode.put(0xab4, 0x2157);
        keysymToUnicode.put(0xab5, 0x2158);
        keysymToUnicode.put(0xab6, 0x2159);
        keysymToUnicode.put(0xab7, 0x215a);
        keysymToUnicode.put(0xab8, 0x2105);
        keysymToUnicode.put(0xabb, 0x2012);
        keysymToUnicode.put(0xabc, 0x2329);
        keysymToUnicode.put(0xabe, 0x232a);
        keysymToUnicode.put(0xac3, 0x215b);
        keysymToUnicode.put(0xac4, 0x215c);
        keysymToUnicode.put(0xac5, 0x215d);
        keysymToUnicode.put(0xac6, 0x215e);
        keysymToUnicode.put(0xac9, 0x2122);
        keysymToUnicode.put(0xaca, 0x2613);
        keysymToUnicode.put(0xacc, 0x25c1);
        keysymToUnicode.put(0xacd, 0x25b7);
        keysymToUnicode.put(0xace, 0x25cb);
        keysymToUnicode.put(0xacf, 0x25af);
        keysymToUnicode.put(0xad0, 0x2018);
        keysymToUnicode.put(0xad1, 0x2019);
        keysymToUnicode.put(0xad2, 0x201c);
        keysymToUnicode.put(0xad3, 0x201d);
        keysymToUnicode.put(0xad4, 0x211e);
        keysymToUnicode.put(0xad6, 0x2032);
        keysymToUnicode.put(0xad7, 0x2033);
        keysymToUnicode.put(0xad9, 0x271d);
        keysymToUnicode.put(0xadb, 0x25ac);
        keysymToUnicode.put(0xadc, 0x25c0);
        keysymToUnicode.put(0xadd, 0x25b6);
        keysymToUnicode.put(0xade, 0x25cf);
        keysymToUnicode.put(0xadf, 0x25ae);
        keysymToUnicode.put(0xae0, 0x25e6);
        keysymToUnicode.put(0xae1, 0x25ab);
        keysymToUnicode.put(0xae2, 0x25ad);
        keysymToUnicode.put(0xae3, 0x25b3);
        keysymToUnicode.put(0xae4, 0x25bd);
        keysymToUnicode.put(0xae5, 0x2606);
        keysymToUnicode.put(0xae6, 0x2022);
        keysymToUnicode.put(0xae7, 0x25aa);
        keysymToUnicode.put(0xae8, 0x25b2);
        keysymToUnicode.put(0xae9, 0x25bc);
        keysymToUnicode.put(0xaea, 0x261c);
        keysymToUnicode.put(0xaeb, 0x261e);
        keysymToUnicode.put(0xaec, 0x2663);
        keysymToUnicode.put(0xaed, 0x2666);
        keysymToUnicode.put(0xaee, 0x2665);
        keysymToUnicode.put(0xaf0, 0x2720);
        keysymToUnicode.put(0xaf1, 0x2020);
        keysymToUnicode.put(0xaf2, 0x2021);
        keysymToUnicode.put(0xaf3, 0x2713);
        keysymToUnicode.put(0xaf4, 0x2717);
        keysymToUnicode.put(0xaf5, 0x266f);
        keysymToUnicode.put(0xaf6, 0x266d);
        keysymToUnicode.put(0xaf7, 0x2642);
        keysymToUnicode.put(0xaf8, 0x2640);
        keysymToUnicode.put(0xaf9, 0x260e);
        keysymToUnicode.put(0xafa, 0x2315);
        keysymToUnicode.put(0xafb, 0x2117);
        keysymToUnicode.put(0xafc, 0x2038);
        keysymToUnicode.put(0xafd, 0x201a);
        keysymToUnicode.put(0xafe, 0x201e);
        // Twelve sparse keys run from 0xba3 to 0xbfc. Four of them map to values below 0x100
        // (0x003c, 0x003e, 0x00af and 0x005f); such small results appear only here and in the
        // block of 0xff keys at the end. The remaining eight values fall between 0x2218 and
        // 0x2395.
        keysymToUnicode.put(0xba3, 0x003c);
        keysymToUnicode.put(0xba6, 0x003e);
        keysymToUnicode.put(0xbc0, 0x00af);
        keysymToUnicode.put(0xbc2, 0x22a5);
        keysymToUnicode.put(0xbc4, 0x230a);
        keysymToUnicode.put(0xbc6, 0x005f);
        keysymToUnicode.put(0xbca, 0x2218);
        keysymToUnicode.put(0xbcc, 0x2395);
        keysymToUnicode.put(0xbce, 0x22a4);
        keysymToUnicode.put(0xbd3, 0x2308);
        keysymToUnicode.put(0xbdc, 0x22a2);
        keysymToUnicode.put(0xbfc, 0x22a3);
        // 0xcdf → 0x2017 stands apart from the run that follows; the key below it, 0xcde, returns
        // null.
        keysymToUnicode.put(0xcdf, 0x2017);
        // A gap-free run of 27 keys, 0xce0..0xcfa, where each value is the key minus 0x710: 0xce0
        // - 0x710 = 0x5d0 and 0xcfa - 0x710 = 0x5ea. The keys 0xcfb..0xcff return null.
        keysymToUnicode.put(0xce0, 0x05d0);
        keysymToUnicode.put(0xce1, 0x05d1);
        keysymToUnicode.put(0xce2, 0x05d2);
        keysymToUnicode.put(0xce3, 0x05d3);
        keysymToUnicode.put(0xce4, 0x05d4);
        keysymToUnicode.put(0xce5, 0x05d5);
        keysymToUnicode.put(0xce6, 0x05d6);
        keysymToUnicode.put(0xce7, 0x05d7);
        keysymToUnicode.put(0xce8, 0x05d8);
        keysymToUnicode.put(0xce9, 0x05d9);
        keysymToUnicode.put(0xcea, 0x05da);
        keysymToUnicode.put(0xceb, 0x05db);
        keysymToUnicode.put(0xcec, 0x05dc);
        keysymToUnicode.put(0xced, 0x05dd);
        keysymToUnicode.put(0xcee, 0x05de);
        keysymToUnicode.put(0xcef, 0x05df);
        keysymToUnicode.put(0xcf0, 0x05e0);
        keysymToUnicode.put(0xcf1, 0x05e1);
        keysymToUnicode.put(0xcf2, 0x05e2);
        keysymToUnicode.put(0xcf3, 0x05e3);
        keysymToUnicode.put(0xcf4, 0x05e4);
        keysymToUnicode.put(0xcf5, 0x05e5);
        keysymToUnicode.put(0xcf6, 0x05e6);
        keysymToUnicode.put(0xcf7, 0x05e7);
        keysymToUnicode.put(0xcf8, 0x05e8);
        keysymToUnicode.put(0xcf9, 0x05e9);
        keysymToUnicode.put(0xcfa, 0x05ea);
        // Each value here is the key plus 0x60, the same offset as the 0x5c0 block, for example
        // 0xda1 + 0x60 = 0xe01 and 0xdf9 + 0x60 = 0xe59. The keys fall in three runs: 0xda1..0xdda
        // (58 keys), 0xddf..0xded (15) and 0xdf0..0xdf9 (10). The keys between those runs,
        // 0xddb..0xdde, 0xdee and 0xdef, are absent and return null. Any rewrite as a formula must
        // keep those holes to return the same results.
        keysymToUnicode.put(0xda1, 0x0e01);
        keysymToUnicode.put(0xda2, 0x0e02);
        keysymToUnicode.put(0xda3, 0x0e03);
        keysymToUnicode.put(0xda4, 0x0e04);
        keysymToUnicode.put(0xda5, 0x0e05);
        keysymToUnicode.put(0xda6, 0x0e06);
        keysymToUnicode.put(0xda7, 0x0e07);
        keysymToUnicode.put(0xda8, 0x0e08);
        keysymToUnicode.put(0xda9, 0x0e09);
        keysymToUnicode.put(0xdaa, 0x0e0a);
        keysymToUnicode.put(0xdab, 0x0e0b);
        keysymToUnicode.put(0xdac, 0x0e0c);
        keysymToUnicode.put(0xdad, 0x0e0d);
        keysymToUnicode.put(0xdae, 0x0e0e);
        keysymToUnicode.put(0xdaf, 0x0e0f);
        keysymToUnicode.put(0xdb0, 0x0e10);
        keysymToUnicode.put(0xdb1, 0x0e11);
        keysymToUnicode.put(0xdb2, 0x0e12);
        keysymToUnicode.put(0xdb3, 0x0e13);
        keysymToUnicode.put(0xdb4, 0x0e14);
        keysymToUnicode.put(0xdb5, 0x0e15);
        keysymToUnicode.put(0xdb6, 0x0e16);
        keysymToUnicode.put(0xdb7, 0x0e17);
        keysymToUnicode.put(0xdb8, 0x0e18);
        keysymToUnicode.put(0xdb9, 0x0e19);
        keysymToUnicode.put(0xdba, 0x0e1a);
        keysymToUnicode.put(0xdbb, 0x0e1b);
        keysymToUnicode.put(0xdbc, 0x0e1c);
        keysymToUnicode.put(0xdbd, 0x0e1d);
        keysymToUnicode.put(0xdbe, 0x0e1e);
        keysymToUnicode.put(0xdbf, 0x0e1f);
        keysymToUnicode.put(0xdc0, 0x0e20);
        keysymToUnicode.put(0xdc1, 0x0e21);
        keysymToUnicode.put(0xdc2, 0x0e22);
        keysymToUnicode.put(0xdc3, 0x0e23);
        keysymToUnicode.put(0xdc4, 0x0e24);
        keysymToUnicode.put(0xdc5, 0x0e25);
        keysymToUnicode.put(0xdc6, 0x0e26);
        keysymToUnicode.put(0xdc7, 0x0e27);
        keysymToUnicode.put(0xdc8, 0x0e28);
        keysymToUnicode.put(0xdc9, 0x0e29);
        keysymToUnicode.put(0xdca, 0x0e2a);
        keysymToUnicode.put(0xdcb, 0x0e2b);
        keysymToUnicode.put(0xdcc, 0x0e2c);
        keysymToUnicode.put(0xdcd, 0x0e2d);
        keysymToUnicode.put(0xdce, 0x0e2e);
        keysymToUnicode.put(0xdcf, 0x0e2f);
        keysymToUnicode.put(0xdd0, 0x0e30);
        keysymToUnicode.put(0xdd1, 0x0e31);
        keysymToUnicode.put(0xdd2, 0x0e32);
        keysymToUnicode.put(0xdd3, 0x0e33);
        keysymToUnicode.put(0xdd4, 0x0e34);
        keysymToUnicode.put(0xdd5, 0x0e35);
        keysymToUnicode.put(0xdd6, 0x0e36);
        keysymToUnicode.put(0xdd7, 0x0e37);
        keysymToUnicode.put(0xdd8, 0x0e38);
        keysymToUnicode.put(0xdd9, 0x0e39);
        keysymToUnicode.put(0xdda, 0x0e3a);
        keysymToUnicode.put(0xddf, 0x0e3f);
        keysymToUnicode.put(0xde0, 0x0e40);
        keysymToUnicode.put(0xde1, 0x0e41);
        keysymToUnicode.put(0xde2, 0x0e42);
        keysymToUnicode.put(0xde3, 0x0e43);
        keysymToUnicode.put(0xde4, 0x0e44);
        keysymToUnicode.put(0xde5, 0x0e45);
        keysymToUnicode.put(0xde6, 0x0e46);
        keysymToUnicode.put(0xde7, 0x0e47);
        keysymToUnicode.put(0xde8, 0x0e48);
        keysymToUnicode.put(0xde9, 0x0e49);
        keysymToUnicode.put(0xdea, 0x0e4a);
        keysymToUnicode.put(0xdeb, 0x0e4b);
        keysymToUnicode.put(0xdec, 0x0e4c);
        keysymToUnicode.put(0xded, 0x0e4d);
        keysymToUnicode.put(0xdf0, 0x0e50);
        keysymToUnicode.put(0xdf1, 0x0e51);
        keysymToUnicode.put(0xdf2, 0x0e52);
        keysymToUnicode.put(0xdf3, 0x0e53);
        keysymToUnicode.put(0xdf4, 0x0e54);
        keysymToUnicode.put(0xdf5, 0x0e55);
        keysymToUnicode.put(0xdf6, 0x0e56);
        keysymToUnicode.put(0xdf7, 0x0e57);
        keysymToUnicode.put(0xdf8, 0x0e58);
        keysymToUnicode.put(0xdf9, 0x0e59);
        // A gap-free run of 51 keys, 0xea1..0xed3, where each value is the key plus 0x2290: 0xea1
        // + 0x2290 = 0x3131 and 0xed3 + 0x2290 = 0x3163.
        keysymToUnicode.put(0xea1, 0x3131);
        keysymToUnicode.put(0xea2, 0x3132);
        keysymToUnicode.put(0xea3, 0x3133);
        keysymToUnicode.put(0xea4, 0x3134);
        keysymToUnicode.put(0xea5, 0x3135);
        keysymToUnicode.put(0xea6, 0x3136);
        keysymToUnicode.put(0xea7, 0x3137);
        keysymToUnicode.put(0xea8, 0x3138);
        keysymToUnicode.put(0xea9, 0x3139);
        keysymToUnicode.put(0xeaa, 0x313a);
        keysymToUnicode.put(0xeab, 0x313b);
        keysymToUnicode.put(0xeac, 0x313c);
        keysymToUnicode.put(0xead, 0x313d);
        keysymToUnicode.put(0xeae, 0x313e);
        keysymToUnicode.put(0xeaf, 0x313f);
        keysymToUnicode.put(0xeb0, 0x3140);
        keysymToUnicode.put(0xeb1, 0x3141);
        keysymToUnicode.put(0xeb2, 0x3142);
        keysymToUnicode.put(0xeb3, 0x3143);
        keysymToUnicode.put(0xeb4, 0x3144);
        keysymToUnicode.put(0xeb5, 0x3145);
        keysymToUnicode.put(0xeb6, 0x3146);
        keysymToUnicode.put(0xeb7, 0x3147);
        keysymToUnicode.put(0xeb8, 0x3148);
        keysymToUnicode.put(0xeb9, 0x3149);
        keysymToUnicode.put(0xeba, 0x314a);
        keysymToUnicode.put(0xebb, 0x314b);
        keysymToUnicode.put(0xebc, 0x314c);
        keysymToUnicode.put(0xebd, 0x314d);
        keysymToUnicode.put(0xebe, 0x314e);
        keysymToUnicode.put(0xebf, 0x314f);
        keysymToUnicode.put(0xec0, 0x3150);
        keysymToUnicode.put(0xec1, 0x3151);
        keysymToUnicode.put(0xec2, 0x3152);
        keysymToUnicode.put(0xec3, 0x3153);
        keysymToUnicode.put(0xec4, 0x3154);
        keysymToUnicode.put(0xec5, 0x3155);
        keysymToUnicode.put(0xec6, 0x3156);
        keysymToUnicode.put(0xec7, 0x3157);
        keysymToUnicode.put(0xec8, 0x3158);
        keysymToUnicode.put(0xec9, 0x3159);
        keysymToUnicode.put(0xeca, 0x315a);
        keysymToUnicode.put(0xecb, 0x315b);
        keysymToUnicode.put(0xecc, 0x315c);
        keysymToUnicode.put(0xecd, 0x315d);
        keysymToUnicode.put(0xece, 0x315e);
        keysymToUnicode.put(0xecf, 0x315f);
        keysymToUnicode.put(0xed0, 0x3160);
        keysymToUnicode.put(0xed1, 0x3161);
        keysymToUnicode.put(0xed2, 0x3162);
        keysymToUnicode.put(0xed3, 0x3163);
        // The next 27 keys, 0xed4..0xeee, switch to an offset of 0x2d4, so the values drop below
        // 0x1200: 0xed4 + 0x2d4 = 0x11a8 and 0xeee + 0x2d4 = 0x11c2. Keys at the boundary need
        // care, since 0xed3 and 0xed4 differ by one but their values differ by 0x1fbb.
        keysymToUnicode.put(0xed4, 0x11a8);
        keysymToUnicode.put(0xed5, 0x11a9);
        keysymToUnicode.put(0xed6, 0x11aa);
        keysymToUnicode.put(0xed7, 0x11ab);
        keysymToUnicode.put(0xed8, 0x11ac);
        keysymToUnicode.put(0xed9, 0x11ad);
        keysymToUnicode.put(0xeda, 0x11ae);
        keysymToUnicode.put(0xedb, 0x11af);
        keysymToUnicode.put(0xedc, 0x11b0);
        keysymToUnicode.put(0xedd, 0x11b1);
        keysymToUnicode.put(0xede, 0x11b2);
        keysymToUnicode.put(0xedf, 0x11b3);
        keysymToUnicode.put(0xee0, 0x11b4);
        keysymToUnicode.put(0xee1, 0x11b5);
        keysymToUnicode.put(0xee2, 0x11b6);
        keysymToUnicode.put(0xee3, 0x11b7);
        keysymToUnicode.put(0xee4, 0x11b8);
        keysymToUnicode.put(0xee5, 0x11b9);
        keysymToUnicode.put(0xee6, 0x11ba);
        keysymToUnicode.put(0xee7, 0x11bb);
        keysymToUnicode.put(0xee8, 0x11bc);
        keysymToUnicode.put(0xee9, 0x11bd);
        keysymToUnicode.put(0xeea, 0x11be);
        keysymToUnicode.put(0xeeb, 0x11bf);
        keysymToUnicode.put(0xeec, 0x11c0);
        keysymToUnicode.put(0xeed, 0x11c1);
        keysymToUnicode.put(0xeee, 0x11c2);
        // Keys 0xeef..0xefa follow no common offset. Nine keys map into 0x316d..0x318e with uneven
        // steps (0x316d, 0x3171, 0x3178 and so on), and 0xef8..0xefa map to 0x11eb, 0x11f0 and
        // 0x11f9. The keys 0xefb..0xefe return null.
        keysymToUnicode.put(0xeef, 0x316d);
        keysymToUnicode.put(0xef0, 0x3171);
        keysymToUnicode.put(0xef1, 0x3178);
        keysymToUnicode.put(0xef2, 0x317f);
        keysymToUnicode.put(0xef3, 0x3181);
        keysymToUnicode.put(0xef4, 0x3184);
        keysymToUnicode.put(0xef5, 0x3186);
        keysymToUnicode.put(0xef6, 0x318d);
        keysymToUnicode.put(0xef7, 0x318e);
        keysymToUnicode.put(0xef8, 0x11eb);
        keysymToUnicode.put(0xef9, 0x11f0);
        keysymToUnicode.put(0xefa, 0x11f9);
        // 0xeff → 0x20a9 is the last entry below 0x1000; every key from 0xf00 to 0x13a3 returns
        // null.
        keysymToUnicode.put(0xeff, 0x20a9);
        // Four keys, 0x13a4, 0x13bc, 0x13bd and 0x13be, are the only entries between 0x1000 and
        // the 0xff block; their values are 0x20ac, 0x0152, 0x0153 and 0x0178.
        keysymToUnicode.put(0x13a4, 0x20ac);
        keysymToUnicode.put(0x13bc, 0x0152);
        keysymToUnicode.put(0x13bd, 0x0153);
        keysymToUnicode.put(0x13be, 0x0178);
        // Four keys in the 0xff00 range, listed out of key order, which a HashMap ignores. Each
        // value is the key minus 0xff80 (0xffaf - 0xff80 = 0x2f, 0xffaa - 0xff80 = 0x2a). Nearby
        // keys such as 0xffac, 0xffae and 0xffb0 are not present and return null.
        keysymToUnicode.put(0xffaf, 0x002f);
        keysymToUnicode.put(0xffaa, 0x002a);
        keysymToUnicode.put(0xffad, 0x002d);
        keysymToUnicode.put(0xffab, 0x002b);
    }
    
    /**
     * Returns the value paired with keysym, or null when the table has no entry for it. There is
     * no range check or fallback, so negative inputs, zero and every key outside the listed sets
     * simply miss. Every stored value is at most 0x318e, below 0x10000, so a non-null result fits
     * in a single Java char. For example, toUnicode(0x5c8) returns 0x628 (1576), and
     * toUnicode(0x5c0) returns null.
     */
    public static Integer toUnicode(int keysym) {
        // The int is autoboxed to an Integer key for HashMap.get, which matches keys by equals, so
        // any int with the same numeric value finds the entry. The result stays boxed. A caller
        // that assigns it straight to an int throws NullPointerException on a miss. Comparing two
        // results with == tests object identity rather than value, so compare with equals, or
        // unbox after a null check.
        return keysymToUnicode.get(keysym);
    }
}
