/*
 * Activity that shows the credit card form under the payment info title and sends payment button
 * clicks to submitPayment. The card number, expiry month and CVC inputs are kept as fields so code
 * outside onCreate can reach them. The full name input is held only as a local.
 */
package com.welretec.android.fragments;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.welretec.android.R;

public class CreditCardDetailsActivity extends AppCompatActivity {

    /**
     * These three are fields, unlike the name input, so they stay reachable after onCreate
     * returns.
     */
    private EditText numberEdit;
    private EditText expiryMonthEdit;
    private EditText cvcEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_credit_card);
        getSupportActionBar().setTitle(R.string.payment_info_title);

        final Button paymentButton = (Button) findViewById(R.id.dialog_credit_card_payment_button);
        final EditText fullNameEdit = (EditText) findViewById(R.id.dialog_credit_card_full_name_edit_text);
        numberEdit = (EditText) findViewById(R.id.dialog_credit_card_number_edit_text);
        expiryMonthEdit = (EditText) findViewById(R.id.dialog_credit_card_expiry_month_edit_text);
        cvcEdit = (EditText) findViewById(R.id.dialog_credit_card_cvc_edit_text);

        paymentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitPayment();
            }
        });
    }

    private void submitPayment() {
    }

}
