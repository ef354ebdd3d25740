/*
 * Shows one scanned code, passed in the "result" extra, and offers actions on it: Datashow sorts
 * the text by prefix into phone, MATMSG mail, mailto, SMS, web link, all-digit product code, vCard
 * or plain text, then sets the type label, icon, displayed text and which action rows are visible.
 * The open and store rows call openAction, which repeats the same prefix tests to pick an intent,
 * so the two dispatchers must stay in step. mTextToShare is the state they share: init sets it to
 * the raw text, Datashow may replace it with the formatted display text, and the share and copy
 * buttons read it at click time. Both MATMSG paths parse the static QrScannerActivity.mResult
 * instead of the extra.
 */
package photo.pdf.maker.activity;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdView;
import com.google.zxing.client.result.EmailAddressParsedResult;
import com.google.zxing.client.result.EmailDoCoMoResultParser;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.property.Address;
import ezvcard.property.Email;
import ezvcard.property.Organization;
import ezvcard.property.Telephone;
import ezvcard.property.Url;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import photo.pdf.maker.BaseActivity;
import photo.pdf.maker.R;

/**
 * Deprecation warnings are silenced for the whole class, which calls Resources.getDrawable(int)
 * and uses the text ClipboardManager.
 */
@SuppressWarnings("deprecation")
public class QrScanResultActivity extends BaseActivity{
	
	/**
	 * Datashow makes visible only the rows that fit the result type; share_layout's visibility is
	 * never changed here.
	 */
	LinearLayout open_layout,amazon_layout,Product_search_layout,share_layout;
	TextView mOpenButton;
	TextView result_txt,result_type_text,result_date;
	ImageView result_type_icon;
	AdView adView;
	/**
	 * Pattern gives day, short month name, year and 12-hour time with an AM/PM marker.
	 */
	SimpleDateFormat sdfDate = new SimpleDateFormat("dd-MMM-yyyy hh:mm a");
	/**
	 * Text used by share and copy; starts as the raw result and Datashow replaces it for phone,
	 * mail, SMS and vCard results.
	 */
	String mTextToShare = "";
	

	/**
	 * The layout must be set before init, because init looks up every view by id.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scan_result);
		init();
	}

	
	void init(){
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		mOpenButton 	 = (TextView) findViewById(R.id.openbutton);
		result_type_icon = (ImageView) findViewById(R.id.result_type_icon);
		result_type_text = (TextView) findViewById(R.id.result_type_text);
		result_date		 = (TextView) findViewById(R.id.result_date);
		result_txt 		 = (TextView) findViewById(R.id.result_txt);
		// The extra must be present, since Datashow and openAction call toLowerCase on it.
		final String result = getIntent().getStringExtra("result");
		mTextToShare = result;
		result_txt.setText(result);
		amazon_layout 		= (LinearLayout) findViewById(R.id.amazon_layout);
		Product_search_layout 	= (LinearLayout) findViewById(R.id.Product_search_layout);
		open_layout 		= (LinearLayout) findViewById(R.id.open_layout);
		share_layout		= (LinearLayout) findViewById(R.id.share_layout);
		

		// This row is made visible only for all-digit results, so openAction takes its digits
		// branch and opens a store search for the code.
		amazon_layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openAction(result);
				
			}
		});
		
		// Shown for product codes and plain text.
		Product_search_layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The scanned text is URL-encoded into the search query.
				OpenLink("https://www.google.com/search?q=" + Uri.encode(result));
			}
		});
		
		// openAction picks the intent from the raw result, not from the formatted text Datashow
		// displays.
		open_layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openAction(result);
				
			}
		});
		// mTextToShare is read when clicked, so the shared text is whatever Datashow left there.
		share_layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,"Scan Result");
				sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, mTextToShare);
				startActivity(Intent.createChooser(sendIntent, "choose one"));
			}
		});

		findViewById(R.id.create_sticky).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openNewSticky();
			}
		});

		findViewById(R.id.copy_clipboard).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				copyToClipboard();
			}
		});
		
		// Datashow runs before Linkify because it may call setText again, which would drop link
		// spans added earlier.
		Datashow(result);
		Linkify.addLinks(result_txt, Linkify.ALL);	
		findViewById(R.id.upgradeindicator).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				upgradeMessage(getString(R.string.upgrade_msg));
			}
		});
		
		// The indicator is hidden only when hasFeature reports the QR code feature; otherwise
		// tapping it shows the upgrade message.
		checkAccountType();

		if (hasFeature(BaseActivity.getFEATURE_QR_CODE())){
			findViewById(R.id.upgradeindicator).setVisibility(View.GONE);
		}


		
	}
	
	/**
	 * Tests run in a fixed order and ignore case because each compares toLowerCase(); a result
	 * falls into the first matching branch, and anything unmatched is treated as text.
	 */
	public void Datashow(String result){
		if (result.toLowerCase().startsWith("tel:")) {// tel
			open_layout.setVisibility(View.VISIBLE);
			String ResultDisplay = "";
			result_type_text.setText("Phone number");
			result_type_icon.setImageDrawable(getResources().getDrawable(
					R.drawable.phone));
			// For "TEL:+15550100" the first four characters are cut, leaving "+15550100" for
			// display and sharing.
			ResultDisplay = result.substring(4, result.length());
			result_txt.setText(ResultDisplay);
			mTextToShare = ResultDisplay;
		} else {
			String dataDisplay = result;
			if (result.toLowerCase().startsWith("matmsg:")) {// mailto
				// If this parse returns null, dataDisplay keeps the raw result and the row is
				// still labelled as mail.
				EmailAddressParsedResult mail= new  EmailDoCoMoResultParser().parse(QrScannerActivity.mResult);
				if(mail!=null){
					String[] toArray = mail.getTos();
					String[] ccArray = mail.getCCs();
					String bodyString = mail.getBody();
					String subjectString = mail.getSubject();
					String toString="";
					String ccString="";
					// Each address gets ", " appended, so tos {a@x, b@y} become "a@x, b@y, ".
					if(toArray!=null && toArray.length>0){
						for(int i=0; i<toArray.length; i++){
							toString += toArray[i]+ ", ";
						}
					}
					if(ccArray!=null && ccArray.length>0){
						for(int i=0; i<ccArray.length; i++){
							ccString += ccArray[i]+ ", ";
						}
					}
					if(!TextUtils.isEmpty(toString)){
						dataDisplay = getString(R.string.to)+toString+"\n";
					}else{
						// With no To addresses the display starts empty, so only CC, body and
						// subject lines, if any, are shown.
						dataDisplay = "";
					}
					if(!TextUtils.isEmpty(ccString)){
						dataDisplay += getString(R.string.cc)+ccString+"\n";
					}
					if(!TextUtils.isEmpty(bodyString)){
						dataDisplay += getString(R.string.body)+bodyString+ "\n";
					}
					if(!TextUtils.isEmpty(subjectString)){
						dataDisplay += getString(R.string.subject)+subjectString + "\n"; 
					}
				}
				result_txt.setText(dataDisplay);
				mTextToShare = dataDisplay;
				open_layout.setVisibility(View.VISIBLE);
				result_type_text.setText("Mail");
				result_type_icon.setImageDrawable(getResources().getDrawable(R.drawable.email));
			}else{
			if (result.toLowerCase().startsWith("mailto:")) {// mailto
				// MailTo only accepts a lowercase scheme, while the prefix test ignores case.
				MailTo mailTo  = MailTo.parse("mailto:" + dataDisplay.substring(7));
				// The To line is always written; CC, body and subject are added only when
				// non-empty.
				dataDisplay = getString(R.string.to)+mailTo.getTo()+"\n";
				final String ccString = mailTo.getCc();
				final String bodyString = mailTo.getBody();
				final String subjectString = mailTo.getSubject();
				if(!TextUtils.isEmpty(ccString)){
					dataDisplay += getString(R.string.cc)+ccString+"\n";
				}
				if(!TextUtils.isEmpty(bodyString)){
					dataDisplay += getString(R.string.body)+bodyString + "\n"; 
				}
				if(!TextUtils.isEmpty(subjectString)){
					dataDisplay += getString(R.string.subject)+subjectString + "\n"; 
				}
				result_txt.setText(dataDisplay);
				mTextToShare = dataDisplay;
				open_layout.setVisibility(View.VISIBLE);
				result_type_text.setText("Mail");
				result_type_icon.setImageDrawable(getResources().getDrawable(R.drawable.email));
			} else if (result.toLowerCase().startsWith("sms:")
					|| result.toLowerCase().startsWith("smsto:")) {// sMS
					// For "SMSTO:+15550100:Hi" this shows "+15550100" and "Hi" on separate lines.
					String smsDisplay = getSmsDisplay(dataDisplay);
					result_txt.setText(smsDisplay);
					mTextToShare = smsDisplay;
					open_layout.setVisibility(View.VISIBLE);
					result_type_text.setText("Sms");
					result_type_icon.setImageDrawable(getResources().getDrawable(R.drawable.message));
			} else if (result.toLowerCase().startsWith("http://")
					|| result.toLowerCase().startsWith("https://")) {// weblink
				open_layout.setVisibility(View.VISIBLE);
				result_type_text.setText("Web link");
				Linkify.addLinks(result_type_text, Linkify.WEB_URLS);
				result_type_icon.setImageDrawable(getResources().getDrawable(R.drawable.url));
				
			} else if (result.toLowerCase().matches("[0-9]+")) {// Product_search_layout
				amazon_layout.setVisibility(View.VISIBLE);
				
				Product_search_layout.setVisibility(View.VISIBLE);
				result_type_text.setText("Product");
				result_type_icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_barcode));
			} else if (result.toLowerCase().startsWith("begin:vcard")) {// contact
				// The open button is relabelled so the same row creates a contact.
				mOpenButton.setText(R.string.create_contact);
				open_layout.setVisibility(View.VISIBLE);
				result_type_text.setText(R.string.contact);
				String name = getVcardInfo(result);
				result_txt.setText(name);
				mTextToShare = name;
				result_type_icon.setImageDrawable(getResources().getDrawable(R.drawable.phone));
			} else {// text;
				Product_search_layout.setVisibility(View.VISIBLE);
				
				result_type_text.setText("Text");
				result_type_icon.setImageDrawable(getResources().getDrawable(R.drawable.text));
			}
		}
	}			
		}
		
		
	
	
	/**
	 * Builds display text from the first vCard in the string only: name, then first value of each
	 * organization, phones, emails, URLs and addresses, one per line. If no vCard parses, a toast
	 * is shown and an empty string is returned.
	 */
	String getVcardInfo(String vcardString){
		VCard vcard = Ezvcard.parse(vcardString).first();
		String name="";
		if(vcard!=null){
			// Without a structured name (N), the display name (FN) stands in for it.
			String firstName = vcard.getStructuredName() != null ? vcard.getStructuredName().getFamily() : vcard.getFormattedName().getValue();
			String lastName = vcard.getStructuredName() != null ? vcard.getStructuredName().getGiven() : "";
			
			Log.d("barcode", "names : "+vcard.getTelephoneNumbers().size());

			// The family name comes first, then the given name, separated by a space, for example
			// "Family Given".
			name = firstName+" "+lastName+"\n";
			List<Organization> organization = vcard.getOrganizations();
			if(organization.size()>0){
				for(int i=0; i<organization.size(); i++){
					Organization org = organization.get(i); 
					// Only the first value of each organization entry is shown; later values are
					// skipped.
					if(org.getValues().size()>0){
						name += org.getValues().get(0)+"\n";
					}
					
				}
			}
			if(vcard.getTelephoneNumbers().size()>0){
				List<Telephone> phoneNumbers = vcard.getTelephoneNumbers();
				for(int i=0; i<phoneNumbers.size(); i++){
					Telephone phone = phoneNumbers.get(i);
					name += phone.getText() + "\n";
					Log.d("barcode", "phone : "+phone.getText()+" types : "+phone.getTypes().size());
				}
			}
			if(vcard.getEmails().size() > 0){
				List<Email> emails = vcard.getEmails();
				for(int i=0; i < emails.size(); i++){
					Email email = vcard.getEmails().get(i);
					name += email.getValue() +"\n";
				}
			}
			List<Url> urls = vcard.getUrls();
			if(urls.size()>0){
				for(int i=0; i < urls.size(); i++){
					Url url = urls.get(i);
					name += url.getValue() +"\n";
				}
			}
			List<Address> addresses = vcard.getAddresses();
			if(addresses.size()>0){
				for(int i=0; i < addresses.size(); i++){
					Address address = addresses.get(i);
					// Each address takes four lines: street, region, postal code and country.
					name += address.getStreetAddress()+"\n"+address.getRegion()+"\n"+address.getPostalCode()+"\n"+address.getCountry()+"\n";
				}
			}
		}
		else
			Toast.makeText(QrScanResultActivity.this, "vcard is null", Toast.LENGTH_SHORT).show();
		return name; 
	}
	
	/**
	 * Any URL string is handed to ACTION_VIEW; when no app can handle it, a long toast is shown
	 * instead of crashing.
	 */
	public void OpenLink(String url) {
		try {
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);

			startActivity(intent);
		} catch (ActivityNotFoundException anfe) {
			Toast.makeText(QrScanResultActivity.this,
					"No application can handle this request."
							+ " Please install a web browser or check your URL.",
					Toast.LENGTH_LONG).show();
			anfe.printStackTrace();
		}
	}
	private void phoneCall(String contactnumber) {
		// ACTION_DIAL only opens the dialer with the number filled in and places no call; the
		// "tel:" URI is passed with its scheme lowercased, as the dialer's filter matches it by case.
		Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(contactnumber).normalizeScheme());
		callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(callIntent);

	}
	
	/**
	 * Mirrors Datashow's prefix order; plain text has no branch here, so a click on the open row
	 * does nothing for it.
	 */
	public void openAction(String result){
		if (result.toLowerCase().startsWith("tel:")) {
			phoneCall(result);
		}else if (result.toLowerCase().startsWith("mailto:")) {
			OpenmailIntent(result);
		}else if (result.toLowerCase().startsWith("matmsg:")) {
			openMatMail();
		}else if (result.toLowerCase().startsWith("sms:")) {
			OpenSmsIntent(result);
		}else if (result.toLowerCase().startsWith("smsto:")) {
			// "smsto:+15550100:Hi" becomes "sms:+15550100:Hi", so OpenSmsIntent sees one format.
			String mNumber = result.substring(6, result.length());
			mNumber="sms:"+mNumber;
			OpenSmsIntent(mNumber);
		}else if (result.toLowerCase().startsWith("http://")|| result.toLowerCase().startsWith("https://")) {
			OpenLink(result);
		}else if (result.toLowerCase().startsWith("begin:vcard")) {
			createContactIntent(result);
		}else if(result.toLowerCase().matches("[0-9]+")){
			// Only digits can reach here, so the code is appended without URL encoding.
			OpenLink("https://www.amazon.com/gp/search?keywords=" + result
					+ "+&tag=YOUR_ASSOCIATE_TAG");
		}
	}
	/**
	 * Strips an "sms:" or "smsto:" prefix in any case, splits the rest at colons and puts each
	 * non-empty piece on its own line; "sms::Hi" gives just "Hi\n".
	 */
	public String getSmsDisplay(String sms){				
		String md="";
		if(sms.toLowerCase().startsWith("sms:")){
			sms=sms.substring(4);
		}
		else if (sms.toLowerCase().startsWith("smsto:")){
			sms=sms.substring(6);
		 }
		String[] t=sms.split(":");
		 for (int i = 0;i <t.length;i++){
			if(!TextUtils.isEmpty(t[i])){
				md+=t[i]+"\n";
			 }
		}
			
		return md;
	}	
	public void OpenSmsIntent(String sms) {
		Intent sendIntent = new Intent(Intent.ACTION_VIEW);
		sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
		sendIntent.setType("vnd.android-dir/mms-sms");
		// For "sms:+15550100:Hi" the parts are "sms", "+15550100" and "Hi".
		String[] t = sms.split(":");

		// The number becomes the data URI only when a part follows the scheme; the third part, if
		// any, becomes the message text.
		if (t.length > 1) {
			sendIntent.setData(Uri.parse("sms:" + t[1]));
		}
		if (t.length > 2) {
			sendIntent.putExtra(Intent.EXTRA_TEXT, t[2]);
		}
		startActivity(sendIntent);
	}
	public void OpenmailIntent(String mailto) {
		Intent intent = new Intent(Intent.ACTION_SENDTO);
		// The whole mailto: string is passed as the URI, leaving recipients, subject and body for
		// the mail app to parse. Its scheme is lowercased, as intent filters match it by case.
		intent.setDataAndNormalize(Uri.parse(mailto));
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException anfe) {
			Toast.makeText(QrScanResultActivity.this,"There was an issue performing this action!", Toast.LENGTH_SHORT).show();
		}
		
	}
	
	/**
	 * Parses the static QrScannerActivity.mResult again and does nothing when that parse returns
	 * null. To and CC are passed as the parsed address arrays.
	 */
	void openMatMail(){
		Intent mailIntent = new Intent(Intent.ACTION_SENDTO);
		EmailAddressParsedResult mail= new  EmailDoCoMoResultParser().parse(QrScannerActivity.mResult);
		if(mail!=null){
			String[] toArray = mail.getTos();
			String[] ccArray = mail.getCCs();
			String bodyString = mail.getBody();
			String subjectString = mail.getSubject();
			String toString="";
			String ccString="";
			if(toArray!=null && toArray.length>0){
				for(int i=0; i<toArray.length; i++){
					toString += toArray[i]+ ", ";
				}
			}
			if(ccArray!=null && ccArray.length>0){
				for(int i=0; i<ccArray.length; i++){
					ccString += ccArray[i]+ ", ";
				}
			}
			// The URI carries no address, so recipients are passed only through the EXTRA_EMAIL
			// and EXTRA_CC arrays.
			mailIntent.setData(Uri.parse("mailto:"));
			mailIntent.putExtra(Intent.EXTRA_EMAIL, toArray);
			mailIntent.putExtra(Intent.EXTRA_CC, ccArray);
			if(!TextUtils.isEmpty(bodyString)){
				mailIntent.putExtra(Intent.EXTRA_TEXT, bodyString);
			}
			if(!TextUtils.isEmpty(subjectString)){
				mailIntent.putExtra(Intent.EXTRA_SUBJECT, subjectString);
			}
			
			try {
				startActivity(mailIntent);
			} catch (ActivityNotFoundException anfe) {
				Toast.makeText(QrScanResultActivity.this,"There was an issue performing this action!", Toast.LENGTH_SHORT).show();
			}
		}
	}
	public void openNewSticky() {
	}

	/* This method copies the scanned text to clipboard */
	public void copyToClipboard(){
		// The toast is shown before the copy; nothing happens when there is no text.
		if(mTextToShare != null) {
			ClipboardManager myClipboard;
			myClipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			Toast.makeText(this, getString(R.string.text_copied), Toast.LENGTH_SHORT).show();
			myClipboard.setText(mTextToShare);
		}
	}



	
	/**
	 * Opens the contacts app's insert screen prefilled from the first vCard: the name goes in
	 * NAME, and organizations, phones, emails, URLs and addresses each become a ContentValues row
	 * in the DATA list. A toast is shown when no vCard parses.
	 */
	@SuppressWarnings("deprecation")
	public void createContactIntent(String vcardString){
		VCard vcard = Ezvcard.parse(vcardString).first();
		if(vcard!=null){
			// Without a structured name (N), the display name (FN) stands in for it.
			String firstName = vcard.getStructuredName() != null ? vcard.getStructuredName().getFamily() : vcard.getFormattedName().getValue();
			String lastName = vcard.getStructuredName() != null ? vcard.getStructuredName().getGiven() : "";
			
			Log.d("barcode", "names : "+vcard.getTelephoneNumbers().size());
			Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
			intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
			// NAME holds the same family-then-given order that getVcardInfo displays.
			intent.putExtra(ContactsContract.Intents.Insert.NAME, firstName+" "+lastName);
			String name = firstName+" "+lastName+"\n";
			ArrayList<ContentValues> data = new ArrayList<ContentValues>();
			List<Organization> organization = vcard.getOrganizations();
			if(organization.size()>0){
				for(int i=0; i<organization.size(); i++){
					Organization org = organization.get(i); 
					if(org.getValues().size()>0){
						ContentValues v = new ContentValues();
						v.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
						v.put(ContactsContract.CommonDataKinds.Organization.COMPANY,org.getValues().get(0));
						name += org.getValues().get(0)+"\n";
						data.add(v);
					}
					
				}
			}
			if(vcard.getTelephoneNumbers().size()>0){
				List<Telephone> phoneNumbers = vcard.getTelephoneNumbers();
				for(int i=0; i<phoneNumbers.size(); i++){
					ContentValues p = new ContentValues();
					Telephone phone = phoneNumbers.get(i);
					// PHONE is overwritten on each pass, so only the last number stays in that
					// extra, while every number gets its own DATA row.
					intent.putExtra(ContactsContract.Intents.Insert.PHONE, phone.getText());
					p.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
					p.put(ContactsContract.CommonDataKinds.Phone.NUMBER, phone.getText());
					// Only the first type is checked: "fax" maps to TYPE_FAX_WORK and "cell" to
					// TYPE_MOBILE, ignoring case; any other type leaves TYPE unset.
					if(phone.getTypes().size()>0){
						Log.d("barcode", "type "+phone.getTypes().get(0).getValue());
						if("fax".equalsIgnoreCase(phone.getTypes().get(0).getValue()))
							p.put(ContactsContract.CommonDataKinds.Phone.TYPE,ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK);
						else if("cell".equalsIgnoreCase(phone.getTypes().get(0).getValue()))
							p.put(ContactsContract.CommonDataKinds.Phone.TYPE,ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
					}
					name += phone.getText() + "\n";
					data.add(p);
					Log.d("barcode", "phone : "+phone.getText()+" types : "+phone.getTypes().size());
	
				}
				
			}
			intent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, data);
			if(vcard.getEmails().size() > 0){
				List<Email> emails = vcard.getEmails();
				for(int i=0; i < emails.size(); i++){
					ContentValues e = new ContentValues();
					e.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
					e.put(ContactsContract.CommonDataKinds.Email.ADDRESS, vcard.getEmails().get(i).getValue());
					// Like PHONE, the EMAIL extra ends up holding only the last address; each
					// address also gets its own row.
					intent.putExtra(ContactsContract.Intents.Insert.EMAIL, vcard.getEmails().get(i).getValue());
					name += vcard.getEmails().get(i).getValue() +"\n";
					data.add(e);
				}
			}
			List<Url> urls = vcard.getUrls();
			if(urls.size() > 0){
				for(int i=0; i < urls.size(); i++){
					Url u = urls.get(i);
					ContentValues v = new ContentValues();
					v.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
					v.put(ContactsContract.CommonDataKinds.Website.URL, u.getValue());
					name += u.getValue() +"\n";
					data.add(v);
				}
			}
			List<Address> addresses = vcard.getAddresses();
			if(addresses.size() > 0){
			
				for(int i=0; i < addresses.size(); i++){
				ContentValues a = new ContentValues();
				Address address = addresses.get(i);
				// Each address row carries its separate fields and a FORMATTED_ADDRESS joined with
				// newlines in street, region, postal code, country order.
				a.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
				a.put(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, address.getCountry());
				a.put(ContactsContract.CommonDataKinds.StructuredPostal.REGION, address.getRegion());
				a.put(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, address.getPostalCode());
				a.put(ContactsContract.CommonDataKinds.StructuredPostal.STREET, address.getStreetAddress());
				String formattedAddress = address.getStreetAddress()+"\n"+address.getRegion()+"\n"+address.getPostalCode()+"\n"+address.getCountry();
				Log.d("barcode", "address : "+address.toString()+" full "+address.getExtendedAddress());
				Log.d("barcode", "cv "+a.toString());
				a.put(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS,formattedAddress);
				name += formattedAddress+"\n";
				data.add(a);
				}

			}
			startActivity(intent);
		}
		else
			Toast.makeText(QrScanResultActivity.this, "vcard is null", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Only passes the result to the superclass; no request code is handled here.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
}
