-- The bundled data database. The build turns it into the SQLite asset intro.mpg,
-- which Main copies to databases/data.db on start.
CREATE TABLE patterns (part INTEGER, no INTEGER, key TEXT, kor TEXT, eng TEXT);
INSERT INTO patterns VALUES
 (1, 1, 'p101', '~하고 싶어요', 'I want to ~'),
 (1, 2, 'p102', '~해도 될까요?', 'May I ~?'),
 (1, 3, 'p103', '~할 수 있나요?', 'Can you ~?'),
 (2, 1, 'p201', '~할 예정이에요', 'I''m going to ~'),
 (2, 2, 'p202', '~하는 게 어때요?', 'Why don''t we ~?'),
 (3, 1, 'p301', '~인 것 같아요', 'I think ~'),
 (3, 2, 'p302', '~하기 쉬워요', 'It''s easy to ~'),
 (4, 1, 'p401', '~하는 중이에요', 'I''m ~ing'),
 (4, 2, 'p402', '~해 본 적 있어요?', ''),
 (5, 1, 'p501', '~할 필요 없어요', 'You don''t have to ~'),
 (5, 2, 'p502', '~하기로 했어요', 'I decided to ~');

CREATE TABLE listen_read (part INTEGER, cate INTEGER, idx INTEGER, key TEXT, kor TEXT, eng TEXT);
INSERT INTO listen_read VALUES
 (7, 1, 1, 'l101', '아침 인사', 'Good morning'),
 (7, 1, 2, 'l102', '날씨 이야기', 'Talking about the weather'),
 (7, 1, 3, 'l103', '길 묻기', 'Asking the way'),
 (7, 2, 1, 'r201', '도서관에서', 'At the library'),
 (7, 2, 2, 'r202', '편지 읽기', 'Reading a letter');

CREATE TABLE travel (no INTEGER, idxNo INTEGER, part INTEGER, key TEXT, kor TEXT, eng TEXT);
INSERT INTO travel VALUES
 (1, 0, 0, '', '공항', 'Airport'),
 (2, 0, 0, '', '호텔', 'Hotel'),
 (3, 0, 0, '', '식당', 'Restaurant'),
 (1, 1, 1, 't101', '창가 자리로 주세요.', 'A window seat, please.'),
 (2, 1, 1, 't102', '짐은 어디서 찾나요?', 'Where can I get my baggage?'),
 (1, 2, 1, 't201', '체크인하고 싶어요.', 'I''d like to check in.'),
 (2, 2, 1, 't202', '방을 바꿀 수 있나요?', 'Can I change my room?'),
 (1, 3, 1, 't301', '메뉴 좀 주세요.', 'Can I see the menu?'),
 (2, 3, 1, 't302', '계산서 주세요.', 'Check, please.'),
 (1, 1, 3, '', '외교부 해외안전여행', 'http://travel.example/safety'),
 (2, 2, 3, '', '환율 안내', 'http://travel.example/exchange');

CREATE TABLE travel_sit (idx INTEGER, head INTEGER, key TEXT, kor TEXT, eng TEXT);
INSERT INTO travel_sit VALUES
 (0, 0, 's001', '24시간 하는 약국이 있나요?', 'Is there a pharmacy open 24 hours?'),
 (1, 1, 's101', '가방을 잃어버렸어요.', 'I lost my bag.'),
 (2, 1, 's102', '길을 잃었어요.', 'I''m lost.'),
 (3, 2, 's201', '내리고 싶어요.', 'I want to get off.'),
 (4, 2, 's202', '너무 비싸요.', 'It''s too expensive.'),
 (5, 3, 's301', '다시 말해 주세요.', 'Could you say that again?'),
 (6, 4, 's401', '룸서비스를 부탁해요.', 'Room service, please.'),
 (7, 5, 's501', '몇 시에 문을 닫나요?', 'What time do you close?'),
 (8, 6, 's601', '버스 정류장이 어디예요?', 'Where is the bus stop?'),
 (9, 7, 's701', '사진 좀 찍어 주시겠어요?', 'Could you take a picture?'),
 (10, 8, 's801', '여기서 멀어요?', 'Is it far from here?'),
 (11, 9, 's901', '자리 있어요?', 'Is this seat taken?'),
 (12, 10, 's1001', '창문 좀 열어도 될까요?', 'May I open the window?'),
 (13, 11, 's1101', '카드 되나요?', 'Do you take cards?'),
 (14, 12, 's1201', '택시를 불러 주세요.', 'Please call a taxi.'),
 (15, 13, 's1301', '포장해 주세요.', 'To go, please.'),
 (16, 14, 's1401', '화장실이 어디예요?', 'Where is the restroom?');

CREATE TABLE study_109 (pid INTEGER, uid INTEGER, title TEXT, icnt INTEGER, sound INTEGER);
INSERT INTO study_109 VALUES
 (1, 1, '만났을 때', 2, 1), (1, 2, '헤어질 때', 2, 0),
 (2, 1, '집에서', 2, 1), (2, 2, '학교에서', 3, 1),
 (3, 1, '비행기에서', 2, 0), (3, 2, '호텔에서', 2, 1),
 (4, 1, '전화 받기', 2, 1), (4, 2, '회의', 2, 0),
 (5, 1, '109 문장 1', 2, 1), (5, 2, '109 문장 2', 2, 1),
 (6, 1, '아침 준비', 2, 1), (6, 2, '잠자리', 3, 1),
 (7, 1, '놀이터에서', 2, 1), (7, 2, '동물원에서', 2, 0),
 (8, 1, '듣기 문제', 2, 1), (8, 2, '읽기 문제', 2, 0);

CREATE TABLE study_video (pid INTEGER, sid INTEGER, iid INTEGER, title TEXT, url TEXT, txt TEXT);
INSERT INTO study_video VALUES
 (1, 1, 1, 'Hello and goodbye', 'hEl1oBy3v11', 'y'),
 (1, 1, 2, 'Numbers', 'nUmb3rsv112', ''),
 (1, 2, 1, 'Colors', 'c0l0rsv1211', 'y'),
 (1, 2, 2, 'Family', 'fAm1lyv1222', 'y'),
 (2, 1, 1, 'At the cafe', '', ''),
 (2, 1, 2, 'Ordering coffee', '0rderCofv12', 'y'),
 (2, 1, 3, 'Paying the bill', 'pAyB1llv213', 'y'),
 (2, 2, 1, 'Small talk', 'sMa11Tlkv21', 'y'),
 (2, 3, 1, 'Making plans', 'mAk1ngPlv31', 'y');

CREATE TABLE survival (cate INTEGER, no INTEGER, title TEXT, icnt INTEGER);
INSERT INTO survival VALUES
 (0, 1, '처음 만났을 때', 2), (0, 2, '안부 묻기', 2),
 (1, 1, '탑승 수속', 2), (1, 2, '입국 심사', 2),
 (2, 1, '체크인', 2), (2, 2, '체크아웃', 2),
 (3, 1, '주문하기', 2), (3, 2, '계산하기', 2),
 (4, 1, '물건 찾기', 2), (4, 2, '교환과 환불', 2),
 (5, 1, '병원에서', 1), (5, 2, '경찰서에서', 1);

CREATE TABLE toeicjr (idx INTEGER, title TEXT);
INSERT INTO toeicjr VALUES (1, 'Part 1. Pictures'), (2, 'Part 2. Questions'), (3, 'Part 3. Short talks');

CREATE TABLE praise (idx INTEGER, title TEXT, mp3 TEXT, lyrics TEXT);
INSERT INTO praise VALUES
 (1, 'Morning Song', '1', 'Morning has come, the sun is bright,
we sing with joy for the new light.'),
 (2, 'Quiet Night', '0', 'Quiet night, the stars are near,
rest in peace, there is no fear.'),
 (12, 'Walking Together', '1', 'Step by step we walk along,
hand in hand we sing a song.');

CREATE TABLE recite (idx INTEGER, key TEXT, eng TEXT, kor TEXT, page INTEGER, page_sub INTEGER, page_key TEXT);
INSERT INTO recite VALUES
 (1, 'Gen 1:1', 'In the beginning God made the heavens and the earth.', '태초에 하나님이 하늘과 땅을 만드셨다.', 1, 1, '01'),
 (2, 'Gen 1:3', 'God said, let there be light.', '하나님이 빛이 있으라 하셨다.', 1, 1, '01'),
 (3, 'Gen 6:14', 'Make yourself an ark of wood.', '너는 나무로 방주를 만들라.', 2, 1, '02a'),
 (4, 'Gen 9:13', 'I have set my rainbow in the clouds.', '내가 내 무지개를 구름 속에 두었다.', 2, 2, '02b'),
 (5, 'Gen 12:1', 'Go to the land I will show you.', '내가 네게 보여 줄 땅으로 가라.', 3, 1, '03');

CREATE TABLE mtcs (idx INTEGER, lang INTEGER, url TEXT, tt TEXT, more INTEGER, type TEXT);
INSERT INTO mtcs VALUES
 (1, 0, 'http://dict.example/ko?q=[KWD]', 'mtcs_title()', 0, 'dict'),
 (2, 0, 'http://news.example/ko?q=[KWD]', 'mtcs_title()', 0, 'news'),
 (3, 1, 'http://dict.example/en?q=[KWD]', 'mtcs_title()', 0, 'dict'),
 (4, 2, 'http://dict.example/ja?q=[KWD]', 'mtcs_title()', 0, 'dict'),
 (5, 3, 'http://dict.example/zh?q=[KWD]', 'mtcs_title()', 0, 'dict');
