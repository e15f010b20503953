#!/usr/bin/env python3
# Builds the raw SQLite resources from their SQL text: src/main/data/<name>.sql -> <outdir>/raw/<name>
# (no extension, so that R.raw.<name> names it). Same text gives the same file.
# Usage: python3 tools/make-raw.py <outdir>     (e.g. target/prep/res)
import glob, os, sqlite3, sys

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
    con.execute("VACUUM")
    con.close()
    print("raw:", db)
