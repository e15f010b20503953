-- Quiz database of the older quiz copy (raw quiz_db__sqlite, app/providers/Quizzes.java).
CREATE TABLE testaments (_id INTEGER PRIMARY KEY, name TEXT);
CREATE TABLE questions (_id INTEGER PRIMARY KEY, question TEXT NOT NULL, comment TEXT NOT NULL,
    testament_id INTEGER NOT NULL REFERENCES testaments(_id));
CREATE TABLE answers (_id INTEGER PRIMARY KEY, _date_modified INTEGER, answer TEXT NOT NULL,
    question_id INTEGER NOT NULL REFERENCES questions(_id));
CREATE TABLE correct_answers (_id INTEGER PRIMARY KEY, _date_modified INTEGER,
    question_id INTEGER NOT NULL REFERENCES questions(_id), answer_id INTEGER NOT NULL REFERENCES answers(_id));
CREATE TABLE true_false_questions (_id INTEGER PRIMARY KEY, question TEXT NOT NULL, answer INTEGER NOT NULL,
    comment TEXT NOT NULL);

INSERT INTO testaments VALUES (1,'Antiguo Testamento'),(2,'Nuevo Testamento');

INSERT INTO questions VALUES
(1,'¿Quién construyó el arca?','Génesis 6:14',1),
(2,'¿Cuántos días duró la creación antes del reposo?','',1),
(3,'¿En qué ciudad nació Jesús?','Mateo 2:1',2),
(4,'¿Quién negó a Jesús tres veces?','',2);

INSERT INTO answers (_id,answer,question_id) VALUES
(1,'Noé',1),(2,'Moisés',1),(3,'Abraham',1),
(4,'Siete',2),(5,'Seis',2),(6,'Cuarenta',2),
(7,'Nazaret',3),(8,'Belén',3),(9,'Jerusalén',3),
(10,'Juan',4),(11,'Judas',4),(12,'Pedro',4);

INSERT INTO correct_answers (question_id,answer_id) VALUES (1,1),(2,5),(3,8),(4,12);

INSERT INTO true_false_questions VALUES (1,'Jonás estuvo tres días en el vientre del pez.',1,'Jonás 1:17');
