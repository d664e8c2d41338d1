package com.telvavan.infoviewsims.financial.billing;

import com.telvavan.infoviewsims.TestApp;

/** Test data: student bills and their line items, stored in the stand-in as the backend keeps them. */
final class Bills {

    private Bills() {
    }

    /** An unpaid GHS student bill of the seed student (1..3) with "name:amount" line items; returns its id. */
    static String bill(int student, String description, String... items) {
        double total = 0;
        for (String it : items) total += Double.parseDouble(it.split(":")[1]);
        String classroom = student == 3 ? "2, \"Classroom_Name\": \"Basic 5\"" : "1, \"Classroom_Name\": \"Basic 4\"";
        String gl = TestApp.post("transaction", "{\"Transaction_Type\": \"Student Bill\", \"Trasaction_Type\": \"Student Bill\","
                + " \"Student_Identifier\": " + student + ", \"School_Identifier\": 1, \"Classroom_Identifier\": " + classroom + ","
                + " \"Name\": \"" + (student == 1 ? "Kwame Boateng" : student == 2 ? "Abena Boateng" : "Yaw Boateng") + "\","
                + " \"Amount\": \"" + total + "\", \"Original_Amount\": \"" + total + "\", \"Due_Date\": \"2026-12-31\","
                + " \"Bill_Status\": \"Unpaid\", \"Status\": \"Active\", \"Payer_Payee\": \"Legal Guardian\", \"School_Term_Identifier\": 1, \"Transaction_Description\": \"" + description + "\","
                + " \"Currency_Identifier\": 1, \"Currency_Short_Symbol\": \"GHS\", \"GL_Account_Type_Identifier\": 201,"
                + " \"Bill_Payment_Receipt_S3_URL\": \"\", \"Created_By\": \"Ama Mensah\","
                + " \"Created_Datetime\": \"2026-09-08T09:00:00.000Z\"}");
        int n = 0;
        for (String it : items) {
            String[] p = it.split(":");
            TestApp.post("transaction/general_ledger_line_items", "{\"GL_Item_Identifier\": " + (Integer.parseInt(gl) * 10 + n++)
                    + ", \"General_Ledger_Identifier\": " + gl + ", \"GL_Item_Name\": \"" + p[0] + "\","
                    + " \"GL_Item_Description\": \"\", \"Discount\": \"0\", \"School_Revenue_Type_Identifier\": \"\", \"School_Expense_Type_Identifier\": \"\",\"GL_Item_Amount\": \"" + p[1] + "\", \"Status\": \"Unpaid\","
                    + " \"School_Invoice_Item_Identifier\": " + (p[0].equals("Feeding") ? 3 : 1) + "}");
        }
        return gl;
    }

    /** The invoice bill report's answer (Total_Amount and the Students rows) for the bills stored so far. */
    static void report() {
        com.google.gson.JsonArray bills = com.telvavan.infoviewsims.TestApp.server.records("transaction");
        double total = 0;
        for (com.google.gson.JsonElement b : bills) total += b.getAsJsonObject().get("Amount").getAsDouble();
        // a bare array: Students is a wrapper key of the stand-in, so an object body would be split into rows
        TestApp.post("transaction", "[{\"Transaction_Type\": \"Student Bill\", \"School_Identifier\": 1, \"Total_Amount\": \""
                + total + "\", \"Students\": " + bills + "}]");
    }
}
