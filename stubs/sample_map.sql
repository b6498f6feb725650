-- Sample road map in RDF form for the example and the tests: a small town of about 1 km,
-- a grid of streets (functional class 2-5) with a toll road west of it, a controlled-access motorway
-- south of it, a footpath, an island reached by a boat ferry and a rail ferry, a one-way link (111), a link
-- closed to trucks (211), an unnamed link (200), and lane navigation strands along Main Road.
-- Coordinates in 1e-5 degrees. TRAVEL_DIRECTION: B both, F from the reference node, T towards it.
-- ACCESS_MASK: vehicle bits (1 auto, 2 bus, 4 taxi, 8 car pool, 16 pedestrian, 32 truck,
-- 64 delivery, 128 emergency). ATTRIBUTE_MASK: 512 toll, 1024 boat ferry, 2048 rail ferry,
-- 4096 controlled access. No RDFPL_ROAD_ADMIN_FC5 table.
CREATE TABLE RDF_NODE (NODE_ID BIGINT PRIMARY KEY, LAT INT NOT NULL, LON INT NOT NULL);
CREATE TABLE RDF_LINK (LINK_ID INT PRIMARY KEY, REF_NODE_ID BIGINT NOT NULL, NONREF_NODE_ID BIGINT NOT NULL,
  NAME VARCHAR(100), FUNCTIONAL_CLASS INT NOT NULL, SPEED_KMH INT NOT NULL, TRAVEL_DIRECTION CHAR(1) NOT NULL,
  ACCESS_MASK INT NOT NULL, ATTRIBUTE_MASK INT NOT NULL);
CREATE INDEX RDF_LINK_REF ON RDF_LINK (REF_NODE_ID);
CREATE INDEX RDF_LINK_NONREF ON RDF_LINK (NONREF_NODE_ID);
CREATE TABLE RDF_LANE (LANE_ID INT PRIMARY KEY, LINK_ID INT NOT NULL, LANE_NUMBER INT NOT NULL, LANE_TRAVEL_DIRECTION CHAR(1) NOT NULL);
CREATE TABLE RDF_CONDITION (CONDITION_ID INT PRIMARY KEY, CONDITION_TYPE INT NOT NULL);
CREATE TABLE RDF_LANE_NAV_STRAND (LANE_NAV_STRAND_ID INT NOT NULL, SEQ_NUM INT NOT NULL, LANE_ID INT NOT NULL, CONDITION_ID INT NOT NULL,
  PRIMARY KEY (LANE_NAV_STRAND_ID, SEQ_NUM));
INSERT INTO RDF_NODE VALUES
(1000, 4810000, 1150000),
(1001, 4810000, 1150400),
(1002, 4810000, 1150800),
(1003, 4810000, 1151200),
(1010, 4810270, 1150000),
(1011, 4810270, 1150400),
(1012, 4810270, 1150800),
(1013, 4810270, 1151200),
(1020, 4810540, 1150000),
(1021, 4810540, 1150400),
(1022, 4810540, 1150800),
(1023, 4810540, 1151200),
(1030, 4810810, 1150000),
(1031, 4810810, 1150400),
(1032, 4810810, 1150800),
(1033, 4810810, 1151200),
(1014, 4810270, 1151600),
(1024, 4810540, 1151600),
(1100, 4810000, 1149600),
(1101, 4810810, 1149600),
(1110, 4809730, 1150000),
(1111, 4809730, 1151200);
INSERT INTO RDF_LINK VALUES
(100, 1000, 1001, 'South Street', 4, 30, 'B', 255, 0),
(101, 1001, 1002, 'South Street', 4, 30, 'B', 255, 0),
(102, 1002, 1003, 'South Street', 4, 30, 'B', 255, 0),
(110, 1010, 1011, 'Market Street', 3, 40, 'B', 255, 0),
(111, 1011, 1012, 'Market Street', 3, 40, 'F', 255, 0),
(112, 1012, 1013, 'Market Street', 3, 40, 'B', 255, 0),
(120, 1020, 1021, 'Main Road', 2, 70, 'B', 255, 0),
(121, 1021, 1022, 'Main Road', 2, 70, 'B', 255, 0),
(122, 1022, 1023, 'Main Road', 2, 70, 'B', 255, 0),
(130, 1030, 1031, 'North Street', 5, 30, 'B', 255, 0),
(131, 1031, 1032, 'North Street', 5, 30, 'B', 255, 0),
(132, 1032, 1033, 'North Street', 5, 30, 'B', 255, 0),
(200, 1000, 1010, NULL, 5, 30, 'B', 255, 0),
(201, 1010, 1020, 'West Lane', 5, 30, 'B', 255, 0),
(202, 1020, 1030, 'West Lane', 5, 30, 'B', 255, 0),
(210, 1001, 1011, 'Church Street', 4, 40, 'B', 255, 0),
(211, 1011, 1021, 'Church Street', 4, 40, 'B', 223, 0),
(212, 1021, 1031, 'Church Street', 4, 40, 'B', 255, 0),
(220, 1002, 1012, 'Station Road', 3, 50, 'B', 255, 0),
(221, 1012, 1022, 'Station Road', 3, 50, 'B', 255, 0),
(222, 1022, 1032, 'Station Road', 3, 50, 'B', 255, 0),
(230, 1003, 1013, 'East Avenue', 4, 50, 'B', 255, 0),
(231, 1013, 1023, 'East Avenue', 4, 50, 'B', 255, 0),
(232, 1023, 1033, 'East Avenue', 4, 50, 'B', 255, 0),
(300, 1100, 1101, 'Toll Road', 2, 120, 'B', 239, 512),
(301, 1110, 1111, 'Ring Motorway', 1, 120, 'B', 239, 4096),
(302, 1011, 1022, 'Old Town Passage', 5, 10, 'B', 16, 0),
(303, 1000, 1100, 'Bypass Road', 2, 90, 'B', 255, 0),
(304, 1030, 1101, 'Bypass Road', 2, 90, 'B', 255, 0),
(305, 1000, 1110, 'Motorway Ramp', 2, 80, 'B', 239, 0),
(306, 1003, 1111, 'Motorway Ramp', 2, 80, 'B', 239, 0),
(400, 1013, 1014, 'Harbour Ferry', 4, 15, 'B', 255, 1024),
(401, 1023, 1024, 'Train Ferry', 4, 20, 'B', 255, 2048),
(402, 1014, 1024, 'Island Road', 5, 30, 'B', 255, 0);
INSERT INTO RDF_LANE VALUES
(5001, 120, 1, 'F'),
(5002, 120, 2, 'F'),
(5011, 121, 1, 'F'),
(5012, 121, 2, 'F'),
(5021, 122, 1, 'F'),
(5022, 122, 2, 'F');
INSERT INTO RDF_CONDITION VALUES
(9001, 13),
(9002, 13);
INSERT INTO RDF_LANE_NAV_STRAND VALUES
(1, 0, 5001, 9001),
(1, 1, 5011, 9001),
(1, 2, 5021, 9001),
(2, 0, 5002, 9002),
(2, 1, 5012, 9002);
