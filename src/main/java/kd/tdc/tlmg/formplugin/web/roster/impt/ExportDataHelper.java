package kd.tdc.tlmg.formplugin.web.roster.impt;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import kd.hr.hbp.business.servicehelper.HRExportHeadObject;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Writes rows into an Excel workbook and the workbook into a file offered for download.
 */
public class ExportDataHelper {

    /**
     * Adds a sheet at the index: the heads' titles in the first row, then one row a map, each cell
     * the text of the map's value under the head's key.
     */
    public static void exportExcel(XSSFWorkbook workbook, String sheetName, int index, List<Map<String, Object>> rows,
                                   List<HRExportHeadObject> heads) {
        Sheet sheet = workbook.createSheet(sheetName);
        workbook.setSheetOrder(sheetName, index);
        Row headRow = sheet.createRow(0);
        for (int i = 0; i < heads.size(); i++) {
            headRow.createCell(i).setCellValue(heads.get(i).getTitle());
        }
        for (int r = 0; r < rows.size(); r++) {
            Row row = sheet.createRow(r + 1);
            for (int i = 0; i < heads.size(); i++) {
                Object value = rows.get(r).get(heads.get(i).getKey());
                row.createCell(i).setCellValue(value == null ? "" : value.toString());
            }
        }
    }

    /**
     * Writes the workbook to a temporary .xlsx file named after fileName; gives the file's address.
     */
    public static String writeFiel(XSSFWorkbook workbook, String fileName) throws IOException {
        File file = Files.createTempFile(fileName + "_", ".xlsx").toFile();
        try (OutputStream out = Files.newOutputStream(file.toPath())) {
            workbook.write(out);
        }
        return file.toURI().toString();
    }
}
