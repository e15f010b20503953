-- Image categories (raw images__sqlite): tables as app/providers/Images.java declares them.
-- Category <id> shows assets/images/category-covers/<id>.jpg and the server's other-images/<id>/<n>.jpg, n = 0..image_count-1.
-- The images table holds the user's favourite images (image_id = index in the category); it starts empty.
CREATE TABLE categories (_id INTEGER PRIMARY KEY, name TEXT, image_count INTEGER NOT NULL);
CREATE TABLE images (_id INTEGER PRIMARY KEY, favorite INTEGER NOT NULL DEFAULT 0,
    category_id INTEGER NOT NULL REFERENCES categories(_id), image_id INTEGER NOT NULL, UNIQUE(category_id,image_id));

INSERT INTO categories VALUES (1,'Paisajes',6),(2,'Oraciones',5),(3,'Promesas',4),(4,'Buenos días',3);
