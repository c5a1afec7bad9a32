/*
 * Exposes a DataTable to ZPE scripts as a "Table" structure whose commands read, write, remove,
 * search, filter, highlight, chart and export its data. The constructor registers one new command
 * object under each script name, and each command's run takes its arguments from the params map by
 * the names its getParameterNames lists, parsing numeric ones from their string form before acting
 * on the shared table field. Cell reads, writes and row removal address the underlying model,
 * while row_count and search_by_column go through the table itself, so their indexes can differ
 * once a row filter is in place. filter and remove_filter share the table's row sorter: filter
 * reuses or installs one and remove_filter drops it.
 */
package solnotra.etraxion.reporting;

import solnotra.helpers.ColourUtils;
import solnotra.helpers.FileHelperFunctions;
import solnotra.helpers.HelperFunctions;
import solnotra.zpe.core.ZPEFunction;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.ZPEStructure;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEObjectNativeMethod;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEBoolean;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPENumber;
import solnotra.zpe.core.types.ZPEString;

import java.awt.Color;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.swing.RowFilter;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

public class TableObject extends ZPEStructure {
    /**
     * The DataTable that every command reads and changes; it is the same object passed to the
     * constructor, not a copy made here.
     */
    DataTable table;

    TableObject _this = this;

    /**
     * The string given to addNativeMethod is the name scripts call, which is separate from the
     * text each command class returns from getName.
     */
    protected TableObject(ZPERuntimeEnvironment z, ZPEPropertyWrapper parent, DataTable table) {
        super(z, parent, "Table");
        this.table = table;

        setId("Table");

        addNativeMethod("row_count", new row_count_Command());
        addNativeMethod("column_count", new column_count_Command());
        addNativeMethod("read_cell", new read_cell_Command());
        addNativeMethod("write_cell", new write_cell_Command());
        addNativeMethod("empty_cell", new empty_cell_Command());
        addNativeMethod("remove_row", new remove_row_Command());
        addNativeMethod("to_csv", new to_csv_Command());
        addNativeMethod("get_column_number_by_name", new get_column_number_by_name_Command());
        addNativeMethod("generate_chart_by_column", new generate_chart_by_column_Command());
        addNativeMethod("highlight_row", new highlight_row_Command());
        addNativeMethod("unhighlight_row", new unhighlight_row_Command());
        addNativeMethod("highlight_column", new highlight_column_Command());
        addNativeMethod("unhighlight_column", new unhighlight_column_Command());
        addNativeMethod("search_by_column", new search_by_column_Command());
        addNativeMethod("filter", new filter_Command());
        addNativeMethod("remove_filter", new remove_filter_Command());

        addNativeMethod("highlight_cell", new highlight_cell_Command());
        addNativeMethod("unhighlight_cell", new unhighlight_cell_Command());
    }

    /**
     * Writes the model cell at row r and column c, the one read_cell reads. A cell in view is
     * written through the table, so calculated columns follow; one hidden by a search or Hide
     * Column is written to the model.
     */
    private void writeModelCell(Object value, int r, int c) {
        // Both conversions give -1 for an index not in view; for example, model row 5 shown at
        // view row 2 with column 1 unmoved is written through setValueAt(value, 2, 1).
        int viewRow = table.convertRowIndexToView(r);
        int viewColumn = table.convertColumnIndexToView(c);
        if (viewRow < 0 || viewColumn < 0) {
            table.getModel().setValueAt(value, r, c);
        } else {
            table.setValueAt(value, viewRow, viewColumn);
        }
    }

    class row_count_Command implements ZPEObjectNativeMethod {

        @Override
        public String[] getParameterNames() {
            return new String[0];
        }

        @Override
        public String[] getParameterTypes() {
            return new String[0];
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject zpeObject) throws ZPERuntimeException, ExitHalt {
            // Counts rows through the table rather than its model, whereas read_cell, write_cell
            // and remove_row take model row indexes, so with a filter from filter active this
            // count can be smaller than the highest usable model row plus one.
            return new ZPENumber(table.getRowCount());
        }

        @Override
        public int getRequiredPermissionLevel() {
            // Every command in this class returns the same permission level, 0.
            return 0;
        }

        @Override
        public String getName() {
            return "row_count";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[] {120};
        }
    }

    class column_count_Command implements ZPEObjectNativeMethod {

        @Override
        public String[] getParameterNames() {
            return new String[0];
        }

        @Override
        public String[] getParameterTypes() {
            return new String[0];
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject zpeObject) throws ZPERuntimeException, ExitHalt {
            // Asks the table, like row_count, while get_column_number_by_name counts positions
            // through getColumnData instead.
            return new ZPENumber(table.getColumnCount());
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "column_count";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[] {120};
        }
    }

    class read_cell_Command implements ZPEObjectNativeMethod {

        @Override
        public String[] getParameterNames() {
            // Names and types pair by position, and run looks each argument up in params by these
            // names.
            return new String[] {"row", "column"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[] {"number", "number"};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject zpeObject) throws ZPERuntimeException, ExitHalt {
            // Both indexes are model indexes read straight from the model, so a row hidden by
            // filter or a column moved in the view is still addressed by its model position.
            int r = HelperFunctions.stringToInteger(params.get("row").toString());
            int c = HelperFunctions.stringToInteger(params.get("column").toString());
            Object value =  table.getModel().getValueAt(r, c);

            // A cell holding null, as empty_cell leaves it, reads back as an empty string; any
            // other value comes back as its toString text, so a stored number is returned as a
            // string.
            if(value != null) {
                return new ZPEString(value.toString());
            }

            return new ZPEString("");
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "read_cell";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{119};
        }
    }

    class write_cell_Command implements ZPEObjectNativeMethod {

        @Override
        public String[] getParameterNames() {
            return new String[] {"row", "column", "value"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[] {"number", "number", "mixed"};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject zpeObject) throws ZPERuntimeException, ExitHalt {
            int r = HelperFunctions.stringToInteger(params.get("row").toString());
            int c = HelperFunctions.stringToInteger(params.get("column").toString());
            // The script value object is stored as it is, not turned into text first; read_cell
            // later returns its toString.
            Object value = params.get("value");

            // Goes through writeModelCell so the same model position that read_cell reads is the
            // one written, whether or not it is currently shown.
            writeModelCell(value, r, c);

            return new ZPEBoolean(true);
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "write_cell";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{121};
        }
    }

    class empty_cell_Command implements ZPEObjectNativeMethod {

        @Override
        public String[] getParameterNames() {
            return new String[] {"row", "column"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[] {"number", "number"};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject zpeObject) throws ZPERuntimeException, ExitHalt {
            int r = HelperFunctions.stringToInteger(params.get("row").toString());
            int c = HelperFunctions.stringToInteger(params.get("column").toString());

            // Writing null is what makes read_cell report an empty string for this cell
            // afterwards.
            writeModelCell(null, r, c);

            return new ZPEBoolean(true);
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "empty_cell";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{121};
        }
    }

    class remove_row_Command implements ZPEObjectNativeMethod {

        @Override
        public String[] getParameterNames() {
            return new String[] {"row"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[] {"number"};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject zpeObject) throws ZPERuntimeException, ExitHalt {
            // The row is a model index removed directly from the model, which must be a
            // DefaultTableModel for the cast to succeed; later rows shift up by one, so model row
            // 4 becomes row 3 after removing row 2.
            int r = HelperFunctions.stringToInteger(params.get("row").toString());

            ((DefaultTableModel)table.getModel()).removeRow(r);

            return new ZPEBoolean(true);
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "remove_row";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{121};
        }
    }

    class to_csv_Command implements ZPEObjectNativeMethod {

        @Override
        public String[] getParameterNames() {
            return new String[] {"filename"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[] {"string"};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject zpeObject) throws ZPERuntimeException, ExitHalt {
            // The CSV text is built in full before any file work, and only the write step's
            // IOException is caught, which the script sees as a false result rather than an error.
            String output = eTraxionHelperFunctions.toCSV(table);

            try{
                // The filename is used exactly as the argument's text gives it.
                FileHelperFunctions.writeFile(params.get("filename").toString(), output, false);
            }
            catch(IOException e){
                return new ZPEBoolean(false);
            }

            return new ZPEBoolean(true);
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "to_csv";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{121};
        }
    }

    class get_column_number_by_name_Command implements ZPEObjectNativeMethod {

        @Override
        public String[] getParameterNames() {
            return new String[] {"name"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[] {"string"};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject zpeObject) throws ZPERuntimeException, ExitHalt {
            String name  = params.get("name").toString();
            int i = 0;
            // Scans the column data in order and returns the position of the first exact,
            // case-sensitive match; with columns Name, Age, Name, asking for Name gives 0 and Age
            // gives 1.
            for(DataTable.DataColumn c : table.getColumnData()){
                if(c.getName().equals(name)){
                    return new ZPENumber(i);
                }
                i++;
            }
            // No match yields a boolean false rather than a number, so a script must check the
            // result's type before using it as a column index.
            return new  ZPEBoolean(false);
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "get_column_number_by_name";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{120, 121};
        }
    }

    class generate_chart_by_column_Command implements ZPEObjectNativeMethod {

        @Override
        public String[] getParameterNames() {
            return new String[] {"column_number", "title"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[] {"number", "string"};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject zpeObject) throws ZPERuntimeException, ExitHalt {

            // The parsed number and the title go straight to a new ColumnChartView that is shown
            // at once, so each call creates and shows another view.
            int number = HelperFunctions.stringToInteger(params.get("column_number").toString());

            new ColumnChartView(table, number, params.get("title").toString()).setVisible(true);

            return new ZPEBoolean(true);
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "generate_chart_on_column";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{121};
        }
    }

    class generate_chart_by_row_Command implements ZPEObjectNativeMethod {

        @Override
        public String[] getParameterNames() {
            return new String[] {"row_number", "title"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[] {"number", "string"};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject zpeObject) throws ZPERuntimeException, ExitHalt {

            int number = HelperFunctions.stringToInteger(params.get("row_number").toString());

            new ColumnChartView(table, number, params.get("title").toString()).setVisible(true);

            return new ZPEBoolean(true);
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "generate_chart_on_column";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{121};
        }
    }



    class highlight_row_Command implements ZPEObjectNativeMethod {

        @Override
        public String[] getParameterNames() {
            return new String[] {"row_number", "background", "foreground"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[] {"number", "string", "string"};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject zpeObject) throws ZPERuntimeException, ExitHalt {

            // The row number is handed to DataTable as given, with no conversion between model and
            // view indexes here.
            int number = HelperFunctions.stringToInteger(params.get("row_number").toString());

            // Colours are chosen by which keys are present: with neither, black text on green is
            // used; with only background, black text on the parsed background colour.
            if(!(params.containsKey("foreground") || params.containsKey("background"))){
                table.highlightRow(number, Color.BLACK, Color.GREEN);
            }
            else if(!params.containsKey("foreground")){
                Color background = ColourUtils.parseColor(params.get("background").toString());

                table.highlightRow(number, Color.BLACK, background);
            }
            else{
                // Otherwise both strings are parsed through ColourUtils.parseColor, and
                // highlightRow takes the foreground before the background, as this call shows.
                Color foreground = ColourUtils.parseColor(params.get("foreground").toString());
                Color background = ColourUtils.parseColor(params.get("background").toString());

                table.highlightRow(number, foreground, background);
            }


            return new ZPEBoolean(true);
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "highlight_row";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{121};
        }
    }

    class unhighlight_row_Command implements ZPEObjectNativeMethod {

        @Override
        public String[] getParameterNames() {
            return new String[] {"row_number"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[] {"number"};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject zpeObject) throws ZPERuntimeException, ExitHalt {

            // Clears whatever highlightRow set for this row number, passed in the same form
            // highlight_row uses.
            int number = HelperFunctions.stringToInteger(params.get("row_number").toString());

            table.unhighlightRow(number);


            return new ZPEBoolean(true);
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "unhighlight_row";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{121};
        }
    }

    class highlight_column_Command implements ZPEObjectNativeMethod {

        @Override
        public String[] getParameterNames() {
            return new String[] {"column_number", "background", "foreground"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[] {"number", "string", "string"};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject zpeObject) throws ZPERuntimeException, ExitHalt {

            // Picks colours by the same rules as highlight_row: black on green by default, black
            // on the given background when only that is present, else both parsed colours.
            int number = HelperFunctions.stringToInteger(params.get("column_number").toString());

            if(!(params.containsKey("foreground") || params.containsKey("background"))){
                table.highlightColumn(number, Color.BLACK, Color.GREEN);
            }
            else if(!params.containsKey("foreground")){
                Color background = ColourUtils.parseColor(params.get("background").toString());

                table.highlightColumn(number, Color.BLACK, background);
            }
            else{
                // Foreground comes before background in the highlightColumn call, matching the
                // order highlightRow uses.
                Color foreground = ColourUtils.parseColor(params.get("foreground").toString());
                Color background = ColourUtils.parseColor(params.get("background").toString());

                table.highlightColumn(number, foreground, background);
            }


            return new ZPEBoolean(true);
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "highlight_column";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{121};
        }
    }

    class unhighlight_column_Command implements ZPEObjectNativeMethod {

        @Override
        public String[] getParameterNames() {
            return new String[] {"column_number"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[] {"number"};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject zpeObject) throws ZPERuntimeException, ExitHalt {

            int number = HelperFunctions.stringToInteger(params.get("column_number").toString());

            // Clears the highlight that highlightColumn set for the same column number.
            table.unhighlightColumn(number);

            return new ZPEBoolean(true);
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "unhighlight_column";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{121};
        }
    }

    class search_by_column_Command implements ZPEObjectNativeMethod {

        @Override
        public String[] getParameterNames() {
            return new String[] {"column_number", "search_term"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[] {"number", "string"};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject zpeObject) throws ZPERuntimeException, ExitHalt {

            // The column number and each row i are table indexes, unlike read_cell's model
            // indexes, so a returned row may name a different model row once a filter or sort is
            // active.
            int number = HelperFunctions.stringToInteger(params.get("column_number").toString());

            ZPEList result = new ZPEList();
            String searchTerm = params.get("search_term").toString();
            // Only rows the table currently reports are scanned, so rows hidden by filter are
            // never searched.
            for(int i = 0; i < table.getRowCount(); i++){
                Object value = table.getValueAt(i, number);
                // Matching is a case-sensitive substring test on the cell's text and null cells
                // never match; searching for "an" over rows Anna, Dan and null returns [1], and an
                // empty term returns every row whose cell is not null.
                if(value != null && value.toString().contains(searchTerm)){
                    result.add(new ZPENumber(i));
                }
            }

            return result;
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "search_by_column";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{122};
        }
    }

    class filter_Command implements ZPEObjectNativeMethod {
        @Override
        public String[] getParameterNames() {
            return new String[] {"function" };
        }

        @Override
        public String[] getParameterTypes() {
            return new String[] {"function" };
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject zpeObject) throws ZPERuntimeException, ExitHalt {
            // The argument must be a ZPEFunction for this cast; its first declared parameter
            // receives each model row number in turn.
            final ZPEFunction f = (ZPEFunction) params.get("function");

            String paramName;

            if (!f.getParameterNames().isEmpty()){
                paramName = f.getParameterNames().get(0);
            }
            else{
                // A function with no parameters gets one named row added, which changes the passed
                // function object itself, so later calls see that parameter too.
                paramName = "row";
                f.addParameter("row", (byte) 120);
            }

            // Ensure the table has a sorter
            TableRowSorter<TableModel> sorter;
            // An existing TableRowSorter is reused so any sorting already set on it is kept; its
            // previous row filter is replaced below, so successive filter calls do not stack.
            if (table.getRowSorter() instanceof TableRowSorter) {
                sorter = (TableRowSorter<TableModel>) table.getRowSorter();
            } else {
                sorter = new TableRowSorter<>(table.getModel());
                table.setRowSorter(sorter);
            }

            // Pre-evaluate all row filter results
            final Map<Integer, Boolean> allowedRows = new HashMap<>();
            // The function runs once per model row now rather than each time the sorter asks, so
            // later cell edits do not change which rows show until filter is called again; with
            // three rows and a function returning row > 0, the map holds 0 false, 1 true, 2 true.
            for (int modelRow = 0; modelRow < table.getModel().getRowCount(); modelRow++) {
                try {
                    f.setParameter(paramName, new ZPENumber(modelRow));
                    ZPEType result = f.run();
                    // Only a boolean true keeps the row; a number, a string or any other result
                    // counts as false, as does a thrown exception below.
                    boolean allowed = result instanceof ZPEBoolean && ((ZPEBoolean) result).toBoolean();
                    allowedRows.put(modelRow, allowed);
                } catch (Exception ex) {
                    // If error occurs, exclude the row
                    allowedRows.put(modelRow, false);
                }
            }

            // Apply custom row filter
            sorter.setRowFilter(new RowFilter<Object, Object>() {
                @Override
                public boolean include(RowFilter.Entry<?, ?> entry) {
                    // A TableRowSorter entry's identifier is its model row index, which matches
                    // the map keys; a row added after filter ran has no key and is hidden by the
                    // false default.
                    int modelRow = (Integer) entry.getIdentifier();
                    return allowedRows.getOrDefault(modelRow, false);
                }
            });

            // Sorting re-applies the new filter at once, so the view is already updated when the
            // table is revalidated and repainted.
            sorter.sort();

            table.revalidate();
            table.repaint();


            return ZPEBoolean.TRUE();
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "filter";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[] {121};
        }
    }

    class remove_filter_Command implements ZPEObjectNativeMethod {
        @Override
        public String[] getParameterNames() {
            return new String[0];
        }

        @Override
        public String[] getParameterTypes() {
            return new String[0];
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject zpeObject) throws ZPERuntimeException, ExitHalt {
            // Dropping the sorter discards both the row filter and any sorting, so rows hidden by
            // filter reappear in model order.
            table.setRowSorter(null);
            return ZPEBoolean.TRUE();
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "remove_filter";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[] {121};
        }
    }

    class highlight_cell_Command implements  ZPEObjectNativeMethod {
        @Override
        public String[] getParameterNames() {
            return new String[] { "row", "column"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[] { "number", "number"};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject zpeObject) throws ZPERuntimeException, ExitHalt {

            // Both indexes go to highlightCell as given; unlike highlight_row and
            // highlight_column, no colour arguments are taken here.
            int r = HelperFunctions.stringToInteger(params.get("row").toString());
            int c = HelperFunctions.stringToInteger(params.get("column").toString());

            table.highlightCell(r, c);

            return ZPEBoolean.TRUE();
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "highlight_cell";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[0];
        }
    }

    class unhighlight_cell_Command implements  ZPEObjectNativeMethod {
        @Override
        public String[] getParameterNames() {
            return new String[] { "row", "column"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[] { "number", "number"};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject zpeObject) throws ZPERuntimeException, ExitHalt {

            int r = HelperFunctions.stringToInteger(params.get("row").toString());
            int c = HelperFunctions.stringToInteger(params.get("column").toString());

            // Clears the highlight set by highlight_cell for the same row and column pair.
            table.clearHighlightedCell(r, c);

            return ZPEBoolean.TRUE();
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "unhighlight_cell";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[0];
        }
    }
}
