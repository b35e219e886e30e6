/*
 * A phone keypad screen that edits a number in an EditText whose soft keyboard is suppressed. Each
 * keypad press plays a DTMF tone and inserts the character at the cursor. Delete removes the
 * character before the cursor, and a long press clears the field. Dial either recalls the last
 * dialled number from preferences or saves the current number and places a call. A number handed
 * in through setInitialNumber is held until the next onStart, then shown in the field.
 */
package com.pelvino.triton;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelvino.triton.apputils.AppPrefs;
import com.pelvino.triton.apputils.AppUtils;

import java.util.HashMap;

public class DialerFragment extends BaseFragment implements View.OnClickListener {

   private EditText numberInput;
   private String pendingNumber;

   public DialerFragment()
   {
      contentType = ChatHelper.ScreenType.Dialer;
   }

   /**
    * Inserts at the cursor rather than appending, so digits can go into the middle of the number.
    * For example, with "12" and the cursor at 1, pressing 5 gives "152" with the cursor at 2.
    */
   private void appendDigit(String toneIndicator)
   {
      MainActivity.getInstance().playDtmfTone(toneIndicator);
      Editable editable = numberInput.getText();
      int start = numberInput.getSelectionStart();
      editable.insert(start, toneIndicator);

      // The cursor is read again because insert has moved it past the new text. The span then
      // covers the inserted characters, here [1,2) in the "152" example.
      start = numberInput.getSelectionStart();
      SpannableStringBuilder spannable = new SpannableStringBuilder(numberInput.getText());
      spannable.setSpan(toneIndicator, start - toneIndicator.length(), start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      numberInput.setText(spannable);
      // setText replaces the whole content, so the cursor is put back explicitly after it.
      numberInput.setSelection(start);
   }

   /**
    * The field is cleared only when it has text and the cursor is not at position 0. With the
    * cursor at the start, nothing changes.
    */
   private void clearNumber()
   {
      String text = numberInput.getText().toString();
      int selectionPosition = numberInput.getSelectionStart();
      if(text.length() != 0 && selectionPosition != 0) {
         numberInput.setText("");
      }
   }

   /**
    * Removes the one character before the cursor. For example, "123" with the cursor at 2 becomes
    * "13" with the cursor at 1. Nothing happens when the field is empty or the cursor is at 0.
    */
   private void deleteDigit()
   {
      String text = numberInput.getText().toString();
      int selectionPosition = numberInput.getSelectionStart();
      if(text.length() != 0 && selectionPosition != 0) {
         Editable editable = numberInput.getText();
         editable.delete(selectionPosition - 1, selectionPosition);
         selectionPosition = numberInput.getSelectionStart();
         SpannableStringBuilder spannable = new SpannableStringBuilder(numberInput.getText());
         // The rebuilt text is marked over [0, cursor) and set back, then the cursor is restored
         // to where the deletion left it.
         spannable.setSpan(text, 0, selectionPosition, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
         numberInput.setText(spannable);
         numberInput.setSelection(selectionPosition);
      }
   }

   /**
    * Returning false reports the long press as not consumed.
    */
   private boolean onDeleteLongClick(View v)
   {
      clearNumber();
      return false;
   }

   /**
    * Pressing dial on an empty field does not call. It only fills in the last saved number, when
    * one exists, so a second press dials that number.
    */
   private void dialNumber()
   {
      String number = numberInput.getText().toString();
      if(TextUtils.isEmpty(number)) {
         String lastNum = AppPrefs.getGlobalString("KLSTDIALNM","");
         if(!TextUtils.isEmpty(lastNum)) {
            numberInput.setText(lastNum);
            numberInput.setSelection(lastNum.length());
         }
         return;
      }

      // Saved before any branch below, so even special numbers become the next recall value.
      AppPrefs.putGlobalString("KLSTDIALNM",number);

      // Numbers that AppController treats as special go to AppUtils.dialNumber and skip contact
      // creation and CallHelper.
      if(AppController.getInstance().isSpecialDialNumber(number)) {
         AppUtils.dialNumber(number);
         return;
      }

      // An unknown number first gets a contact entry, using the number as both key and name and
      // marked PSTN and external, so the call has a contact to attach to.
      if(AppController.getInstance().findContact(number) == null) {
         ChatHelper.Contact thread = AppController.getInstance().getOrCreateContact(number, number, null);
         thread.type = "PSTN";
         thread.isExternal = true;
      }

      CallHelper.placeCall(number, false, false, "pstncall");
   }

   public static void setInstance(DialerFragment fragment) {}

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      // Returns a view whose keypad images all report to this fragment's onClick.
      View view = inflater.inflate(R.layout.dialer_fragment, container, false);
      MainActivity.getInstance().setActionBarVisible(true);

      RelativeLayout dialerRoot = view.findViewById(R.id.dfRlRoot);
      dialerRoot.setBackgroundColor(MainActivity.getThemeColorAccent());
      ImageView pad1 = view.findViewById(R.id.dfIvPad1);
      ImageView pad2 = view.findViewById(R.id.dfIvPad2);
      ImageView pad3 = view.findViewById(R.id.dfIvPad3);
      ImageView pad4 = view.findViewById(R.id.dfIvPad4);
      ImageView pad5 = view.findViewById(R.id.dfIvPad5);
      ImageView pad6 = view.findViewById(R.id.dfIvPad6);
      ImageView pad7 = view.findViewById(R.id.dfIvPad7);
      ImageView pad8 = view.findViewById(R.id.dfIvPad8);
      ImageView pad9 = view.findViewById(R.id.dfIvPad9);
      ImageView pad0 = view.findViewById(R.id.dfIvPad0);
      ImageView padStar = view.findViewById(R.id.dfIvPadStar);
      ImageView padHash = view.findViewById(R.id.dfIvPadHash);
      ImageView deleteButton = view.findViewById(R.id.dfIvDelete);
      numberInput = view.findViewById(R.id.dfEtTextPad);
      ImageView dialButton = view.findViewById(R.id.dfIvDial);

      numberInput.setCursorVisible(true);
      // The system keyboard stays hidden on focus while the cursor stays visible, so the keypad is
      // the only input but the insertion point can still be moved by touch.
      numberInput.setShowSoftInputOnFocus(false);

      pad1.setOnClickListener(this);
      pad2.setOnClickListener(this);
      pad3.setOnClickListener(this);
      pad4.setOnClickListener(this);
      pad5.setOnClickListener(this);
      pad6.setOnClickListener(this);
      pad7.setOnClickListener(this);
      pad8.setOnClickListener(this);
      pad9.setOnClickListener(this);
      pad0.setOnClickListener(this);
      padStar.setOnClickListener(this);
      padHash.setOnClickListener(this);
      deleteButton.setOnClickListener(this);
      dialButton.setOnClickListener(this);
      deleteButton.setOnLongClickListener(v -> onDeleteLongClick(v));

      return view;
   }

   @Override
   public void onPause() {

      // The keyboard is hidden on both pause and resume, in case another screen left it open.
      AppUtils.hideKeyboard();
      super.onPause();
   }

   @Override
   public void onPrepareOptionsMenu(Menu menu) {}

   @Override
   public void onResume() {

      AppUtils.hideKeyboard();
      super.onResume();
   }

   @Override
   public void onStart()
   {
      super.onStart();

      MainActivity.getInstance().applyTitleAndHide(true, MainActivity.getAppName(),
              MainActivity.accountInfo.displayName + " [" + MainActivity.accountInfo.presence + "]");

      // pendingNumber is applied once and then cleared, so later starts keep the typed number.
      if(!TextUtils.isEmpty(pendingNumber)) {
         numberInput.setText(pendingNumber);
         numberInput.setSelection(pendingNumber.length());
         numberInput.requestFocus();
         pendingNumber = null;
      }
   }

   /**
    * Only a String is kept. It is shown at the next onStart, not now, because the view may not
    * exist yet. Null and other types leave pendingNumber as it was.
    */
   public void setInitialNumber(Object obj)
   {
      if(obj == null)
         return;

      if(obj instanceof HashMap) {
         HashMap dialOptions = (HashMap)obj;
      } else if(obj instanceof String) {
         pendingNumber = (String)obj;
      }
   }

   @Override
   public void onClick(View v)
   {
      // Defaults to "1", so the dfIvPad1 case only needs to break. Dial and delete return before
      // any digit is appended, and unknown ids return without playing a tone.
      String digit = "1";
      switch(v.getId()) {
         case R.id.dfIvPad2:
            digit = "2";
            break;
         case R.id.dfIvPad3:
            digit = "3";
            break;
         case R.id.dfIvPad4:
            digit = "4";
            break;
         case R.id.dfIvPad5:
            digit = "5";
            break;
         case R.id.dfIvPad6:
            digit = "6";
            break;
         case R.id.dfIvPad7:
            digit = "7";
            break;
         case R.id.dfIvPad8:
            digit = "8";
            break;
         case R.id.dfIvPad9:
            digit = "9";
            break;
         case R.id.dfIvPad0:
            digit = "0";
            break;
         case R.id.dfIvPadStar:
            digit = "*";
            break;
         case R.id.dfIvPadHash:
            digit = "#";
            break;
         case R.id.dfIvDial:

            dialNumber();
            return;
         case R.id.dfIvDelete:
            deleteDigit();
            return;
         case R.id.dfIvPad1:
            break;
         default:
            return;
      }

      appendDigit(digit);
   }

   @Override
   public void onAttach(Context context) {

      setInstance(this);
      super.onAttach(context);
   }
}
