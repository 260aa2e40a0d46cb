-- The billing database's tables, as the JDBC code in com.obvefen.billing.database uses them (MySQL / MariaDB).

CREATE TABLE licenses (
    licenseId VARCHAR(64),
    customerId VARCHAR(255),
    tenant VARCHAR(255),
    customerName VARCHAR(255),
    startDate DATE,
    endDate DATE,
    version VARCHAR(16),
    edition VARCHAR(16),
    plan VARCHAR(64),
    maxUsers INT,
    maxNamedUsers INT,
    maxForms INT,
    maxSubmissions INT,
    maxPings INT,
    pingInterval BIGINT,
    license TEXT,
    subscription BOOLEAN,
    trial BOOLEAN,
    tempUnexpired BOOLEAN,
    licenseVersion INT,
    customData TEXT,
    billingData TEXT,
    wizards TEXT,
    createdOn TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
    lastUpdated TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP
);

CREATE TABLE licenseForms (
    userId VARCHAR(255),
    tenant VARCHAR(255),
    formurl TEXT
);

CREATE TABLE licensePings (
    pingType VARCHAR(64),
    licenseId VARCHAR(64),
    response TEXT,
    obvefenVersion VARCHAR(64),
    localAddress VARCHAR(64),
    remoteAddress VARCHAR(64),
    localName VARCHAR(32)
);

CREATE TABLE downloads (
    customerId VARCHAR(255),
    tenant VARCHAR(255),
    customerName VARCHAR(255),
    version VARCHAR(16)
);

CREATE TABLE users (
    id INT AUTO_INCREMENT PRIMARY KEY,
    userid VARCHAR(255),
    tenant VARCHAR(255)
);
