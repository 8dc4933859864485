-- Datos de ejemplo del stand-in de SQL Server (stubs/servidores/ServidorSQL.java), para arrancar la app.
-- Las fechas salen de GETDATE(), así que las alertas siempre son de hoy.
INSERT INTO GBC.dbo.Planta_Linea (PLANTA, LINEA) VALUES
    ('Planta Norte', 'Linea 1'), ('Planta Norte', 'linea 2'), ('Planta Norte', 'LINEA 2'),
    ('Planta Sur', 'Linea 1'), ('Planta Sur', 'Linea 3'),
    ('Planta Centro', 'linea 4');

INSERT INTO DATAMINER_2019.dbo.ACTIVE_DIRECTORY (ID, NUMERO_EMPLEADO) VALUES
    ('E1001', '1001'), ('E1002', '1002'), ('E1003', '');

INSERT INTO GBC.dbo.INDICADORES (LINEA, MODELO, FECHA, CLASIFICACION, INDICADOR, MEDIDA) VALUES
    ('Linea 1', 'Bajas', CAST(GETDATE() AS DATE), 'Merma de masa', 2.50, 'kg'),
    ('Linea 1', 'Bajas', CAST(GETDATE() AS DATE), 'Producto roto', 1.20, 'pzas'),
    ('Linea 1', 'Bajas', CAST(GETDATE() AS DATE), 'Empaque', 0.80, '%'),
    ('Linea 1', 'Bajas', CAST(GETDATE() - 1 AS DATE), 'Merma de masa', 9.90, 'kg');

INSERT INTO GBC.dbo.Bajas_Alertas_BU (FOLIO, CAUSA, FECHA, FECHA_, PLANTA, LINEA, TURNO, ALERTA) VALUES
    (101, 'Merma de masa', CAST(GETDATE() AS DATE), GETDATE(), 'Planta Norte', 'Linea 1', 'TURNO 1', 1),
    (102, 'Producto roto', CAST(GETDATE() AS DATE), GETDATE(), 'Planta Norte', 'Linea 1', 'TURNO 2', 1),
    (103, 'Merma de masa', CAST(GETDATE() AS DATE), GETDATE(), 'Planta Norte', 'Linea 1', 'TURNO 3', 1);

INSERT INTO GBC.dbo.Interrupciones_Alertas_BU (FOLIO, CAUSA, FECHA, FECHA_, PLANTA, LINEA, TURNO, ALERTA) VALUES
    (201, 'Falla de horno', CAST(GETDATE() AS DATE), GETDATE(), 'Planta Norte', 'Linea 1', 'TURNO 1', 1),
    (202, 'Falta de material', CAST(GETDATE() AS DATE), GETDATE(), 'Planta Norte', 'Linea 1', 'TURNO 2', 1),
    (203, 'Falla de horno', CAST(GETDATE() AS DATE), GETDATE(), 'Planta Norte', 'Linea 1', 'TURNO 3', 1);

INSERT INTO GBC.dbo.PLANES_ACCION (MODELO, CAUSA, PLAN_ACCION) VALUES
    ('Bajas', 'Merma de masa', 'Ajustar divisora'),
    ('Bajas', 'Merma de masa', 'Revisar receta'),
    ('Bajas', 'Producto roto', 'Revisar bandas'),
    ('Interrupciones', 'Falla de horno', 'Llamar a mantenimiento'),
    ('Interrupciones', 'Falla de horno', 'Revisar quemadores'),
    ('Interrupciones', 'Falta de material', 'Solicitar material al almacén');
GO
