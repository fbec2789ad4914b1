#!/usr/bin/env python3
"""Stand-in for the data pack that the download server hands out.

Writes a small sample pack in the format the app reads: a zip holding version.txt, the SQLite
question database "dte" (every name and text stored as UTF-8 bytes XOR-ed with 0x85) and the
question pictures as PNG files named by their imageId.

Usage: make_datapack.py OUTPUT_ZIP
"""
import os
import sqlite3
import struct
import sys
import tempfile
import zipfile
import zlib

VERSION = 5

CATEGORIES = [  # id, language, name
    (1, "lv", "Ceļu zīmes"),
    (2, "lv", "Krustojumi"),
    (3, "lv", "Ātrums"),
    (4, "ru", "Дорожные знаки"),
]

# category id, picture ("" for none), question, answers with the correct one first
QUESTIONS = [
    (1, "q1.png", "Ko nozīmē šī zīme?", ["Aizliegts iebraukt", "Galvenais ceļš", "Stāvvieta"]),
    (1, "q2.png", "Kura zīme brīdina par gājēju pāreju?", ["Trīsstūris ar gājēju", "Zils aplis", "Sarkans aplis"]),
    (1, "q3.png", "Ko nozīmē dzeltens rombs?", ["Galvenais ceļš", "Dod ceļu", "Apstāties"]),
    (2, "", "Kam jādod ceļš nenoregulētā krustojumā?", ["Transportam no labās puses", "Transportam no kreisās puses", "Nevienam"]),
    (2, "", "Ko nozīmē mirgojošs dzeltens signāls?", ["Krustojums nav regulēts", "Jāapstājas", "Braukt aizliegts"]),
    (2, "", "Kur drīkst apgriezties krustojumā?", ["No kreisās joslas", "No labās joslas", "Jebkurā joslā"]),
    (3, "", "Atļautais ātrums apdzīvotā vietā?", ["50 km/h", "70 km/h", "90 km/h"]),
    (3, "", "Atļautais ātrums ārpus apdzīvotām vietām?", ["90 km/h", "50 km/h", "130 km/h"]),
    (3, "", "Atļautais ātrums dzīvojamā zonā?", ["20 km/h", "30 km/h", "50 km/h"]),
    (4, "", "Что означает знак «Уступите дорогу»?", ["Нужно пропустить транспорт", "Можно ехать первым", "Стоянка запрещена"]),
    (4, "", "Что означает знак «Стоп»?", ["Остановиться обязательно", "Ехать без остановки", "Парковка"]),
]

# pictures in the zip: q3.png is left out on purpose, as a broken picture
PICTURES = {"q1.png": (200, 40, 40), "q2.png": (40, 120, 200)}


def xor(text):
    return bytes(b ^ 0x85 for b in text.encode("utf-8"))


def png(width, height, rgb):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    rows = (b"\x00" + bytes(rgb) * width) * height
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def make_database(path):
    db = sqlite3.connect(path)
    db.executescript("""
        create table category (id integer primary key, name blob, lang text);
        create table question (id integer primary key, text blob, imageId text, categoryid integer,
            generalcategoryid integer, lang text, ansCorrectly integer default 0,
            ansIncorrectly integer default 0);
        create table answer (id integer primary key, questionId integer, text blob, correct text);
    """)
    languages = {}
    for category_id, lang, name in CATEGORIES:
        languages[category_id] = lang
        db.execute("insert into category values (?, ?, ?)", (category_id, xor(name), lang))
    answer_id = 0
    for question_id, (category_id, picture, text, answers) in enumerate(QUESTIONS, 1):
        db.execute("insert into question (id, text, imageId, categoryid, generalcategoryid, lang)"
                   " values (?, ?, ?, ?, ?, ?)",
                   (question_id, xor(text), picture, category_id, 21, languages[category_id]))
        for position, answer in enumerate(answers):
            answer_id += 1
            db.execute("insert into answer values (?, ?, ?, ?)",
                       (answer_id, question_id, xor(answer), "1" if position == 0 else "0"))
    db.commit()
    db.close()


def main():
    output = sys.argv[1]
    os.makedirs(os.path.dirname(os.path.abspath(output)), exist_ok=True)
    with tempfile.TemporaryDirectory() as tmp:
        database = os.path.join(tmp, "dte")
        make_database(database)
        with zipfile.ZipFile(output, "w", zipfile.ZIP_DEFLATED) as pack:
            pack.writestr("version.txt", "VERSION:%d\n" % VERSION)
            pack.write(database, "dte")
            for name, rgb in PICTURES.items():
                pack.writestr(name, png(32, 24, rgb))


if __name__ == "__main__":
    main()
