/*
 * Writes one spreadsheet cell per row and column. The displayName column is rendered as "lastName,
 * firstName" from the user's person, and that cell is left empty when the user has no person.
 * Every other column is handed to the base converter.
 */
package inc.yukawa.chain.modules.main.service.excel;

import inc.yukawa.chain.base.service.excel.ExcelConverterBase;
import inc.yukawa.chain.modules.main.core.domain.user.User;

import org.apache.poi.ss.usermodel.Row;

public class ExcelConverter extends ExcelConverterBase {

    @Override
    protected <T> void createCell(Row row, T value, String columnName, int columnPosition) {
        if (columnName.equals("displayName")) {
            // For the displayName column the row value must be a User, because it is cast without
            // a check.
            User user = (User) value;
            if (user.getPerson() != null)
                row.createCell(columnPosition).setCellValue(user.getPerson().getLastName() + ", " + user.getPerson().getFirstName());
            else
                row.createCell(columnPosition);
        } else {
            super.createCell(row, value, columnName, columnPosition);
        }
    }
}
