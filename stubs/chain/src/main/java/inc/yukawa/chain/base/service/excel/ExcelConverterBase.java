/* Stand-in for the platform framework (not its source): writes beans as rows of an .xlsx workbook. */
package inc.yukawa.chain.base.service.excel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;

import org.apache.commons.beanutils.NestedNullException;
import org.apache.commons.beanutils.PropertyUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelConverterBase {

    /**
     * One header row (the headers, or the field names where none are given), then one row per
     * value with the value's (nested) properties named by fields.
     */
    public <T> byte[] toExcel(List<T> values, List<String> fields, List<String> headers) {
        try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            final Sheet sheet = workbook.createSheet();
            final List<String> titles = headers != null ? headers : fields;
            final Row head = sheet.createRow(0);
            for (int i = 0; i < titles.size(); i++) {
                head.createCell(i).setCellValue(titles.get(i));
            }
            for (int r = 0; r < values.size(); r++) {
                final Row row = sheet.createRow(r + 1);
                for (int c = 0; c < fields.size(); c++) {
                    createCell(row, values.get(r), fields.get(c), c);
                }
            }
            workbook.write(out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    protected <T> void createCell(Row row, T value, String columnName, int columnPosition) {
        final Cell cell = row.createCell(columnPosition);
        final Object property;
        try {
            property = PropertyUtils.getNestedProperty(value, columnName);
        } catch (NestedNullException e) {
            return;
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new IllegalArgumentException("no such field: " + columnName, e);
        }
        if (property instanceof Number) {
            cell.setCellValue(((Number) property).doubleValue());
        } else if (property != null) {
            cell.setCellValue(property.toString());
        }
    }
}
