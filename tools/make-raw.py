#!/usr/bin/env python3
# Builds the raw SQLite resources from their SQL text: src/main/data/<name>.sql -> <outdir>/raw/<name>
# (no extension, so that R.raw.<name> names it). Same text gives the same file.
# The verses of db__sqlite come from Debian's sword-text-sparv (Reina-Valera 1909), read with diatheke: one
# "Book C:V: text" line a verse in canonical order (book id 1..66), Strong's tags and stray whitespace dropped.
# Verses that the module numbers but leaves empty (its versification differs) are left out.
# Usage: python3 tools/make-raw.py <outdir>     (e.g. target/prep/res)
import glob, os, re, sqlite3, subprocess, sys

def verses():
    text = subprocess.run(["diatheke", "-b", "spaRV1909eb", "-f", "plain", "-k", "Gen-Rev"],
                          check=True, capture_output=True, encoding="utf-8").stdout
    books, rows = [], []
    for line in text.splitlines():
        m = re.match(r"(.+?) (\d+):(\d+): (.*)$", line)
        if m:
            if not books or books[-1] != m.group(1):
                books.append(m.group(1))
            rows.append([len(books), int(m.group(2)), int(m.group(3)), m.group(4)])
        elif rows and not line.startswith("(spaRV1909eb)"):
            rows[-1][3] += " " + line
    for row in rows:
        row[3] = " ".join(re.sub(r"<[HG]\d+>", "", row[3]).split())
    if len(books) != 66:
        sys.exit("diatheke: %d books, not 66" % len(books))
    return [row for row in rows if row[3]]

data = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "data")
out = os.path.join(sys.argv[1], "raw")
os.makedirs(out, exist_ok=True)
for sql in sorted(glob.glob(os.path.join(data, "*.sql"))):
    db = os.path.join(out, os.path.basename(sql)[:-4])
    if os.path.exists(db):
        os.remove(db)
    con = sqlite3.connect(db)
    with open(sql, encoding="utf-8") as f:
        con.executescript(f.read())
    if os.path.basename(db) == "db__sqlite":
        con.executemany("INSERT INTO verses (book_id,chapter,verse,text_verse) VALUES (?,?,?,?)", verses())
        con.commit()
    con.execute("VACUUM")
    con.close()
    print("raw:", db)
