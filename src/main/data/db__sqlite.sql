-- The Bible database (raw db__sqlite): tables as app/providers/Bible.java declares them.
-- Text: Reina-Valera 1909 (public domain), put into the verses table by tools/make-raw.py from Debian's
-- sword-text-sparv (module spaRV1909eb), read with diatheke.
CREATE TABLE book_groups (_id INTEGER PRIMARY KEY, name TEXT);
CREATE TABLE books (_id INTEGER PRIMARY KEY, name TEXT,
    book_group_id INTEGER NOT NULL REFERENCES book_groups(_id), chapter_count INTEGER NOT NULL);
CREATE TABLE verses (_id INTEGER PRIMARY KEY, _date_modified INTEGER, text_verse TEXT, text_note TEXT,
    favorite INTEGER NOT NULL DEFAULT 0, favorite_image INTEGER NOT NULL DEFAULT 0,
    book_id INTEGER NOT NULL REFERENCES books(_id), chapter INTEGER NOT NULL, verse INTEGER NOT NULL);
CREATE TABLE downloaded_sounds (_id INTEGER PRIMARY KEY, _date_modified INTEGER,
    book_id INTEGER NOT NULL REFERENCES books(_id), chapter INTEGER NOT NULL, UNIQUE(book_id,chapter));

INSERT INTO book_groups VALUES (1,'Antiguo Testamento'),(2,'Nuevo Testamento');

INSERT INTO books VALUES
(1,'Génesis',1,50),(2,'Éxodo',1,40),(3,'Levítico',1,27),(4,'Números',1,36),(5,'Deuteronomio',1,34),
(6,'Josué',1,24),(7,'Jueces',1,21),(8,'Rut',1,4),(9,'1 Samuel',1,31),(10,'2 Samuel',1,24),
(11,'1 Reyes',1,22),(12,'2 Reyes',1,25),(13,'1 Crónicas',1,29),(14,'2 Crónicas',1,36),(15,'Esdras',1,10),
(16,'Nehemías',1,13),(17,'Ester',1,10),(18,'Job',1,42),(19,'Salmos',1,150),(20,'Proverbios',1,31),
(21,'Eclesiastés',1,12),(22,'Cantares',1,8),(23,'Isaías',1,66),(24,'Jeremías',1,52),(25,'Lamentaciones',1,5),
(26,'Ezequiel',1,48),(27,'Daniel',1,12),(28,'Oseas',1,14),(29,'Joel',1,3),(30,'Amós',1,9),
(31,'Abdías',1,1),(32,'Jonás',1,4),(33,'Miqueas',1,7),(34,'Nahúm',1,3),(35,'Habacuc',1,3),
(36,'Sofonías',1,3),(37,'Hageo',1,2),(38,'Zacarías',1,14),(39,'Malaquías',1,4),
(40,'Mateo',2,28),(41,'Marcos',2,16),(42,'Lucas',2,24),(43,'Juan',2,21),(44,'Hechos',2,28),
(45,'Romanos',2,16),(46,'1 Corintios',2,16),(47,'2 Corintios',2,13),(48,'Gálatas',2,6),(49,'Efesios',2,6),
(50,'Filipenses',2,4),(51,'Colosenses',2,4),(52,'1 Tesalonicenses',2,5),(53,'2 Tesalonicenses',2,3),
(54,'1 Timoteo',2,6),(55,'2 Timoteo',2,4),(56,'Tito',2,3),(57,'Filemón',2,1),(58,'Hebreos',2,13),
(59,'Santiago',2,5),(60,'1 Pedro',2,5),(61,'2 Pedro',2,3),(62,'1 Juan',2,5),(63,'2 Juan',2,1),
(64,'3 Juan',2,1),(65,'Judas',2,1),(66,'Apocalipsis',2,22);
