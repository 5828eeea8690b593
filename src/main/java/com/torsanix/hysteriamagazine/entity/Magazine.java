/*
 * Holds one magazine record, built from the server's catalogue JSON and passed between screens and
 * services in Serializable form. parseJsonArray checks the response status and sends each entry of
 * the magazines array to parseJsonObject. parseJsonObject copies only the keys that are present
 * into the setters. The fields for local paths, download state, owner token and zip URL are not
 * filled from the catalogue. Other code sets them later with the plain setters.
 */
package com.torsanix.hysteriamagazine.entity;

import com.torsanix.hysteriamagazine.utils.DownloadState;
import com.torsanix.hysteriamagazine.utils.Utilities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Magazine implements Serializable {

	 /**
	  * Fixed serial version, so a Magazine serialized into an Intent extra can be read back by the
	  * same build.
	  */
	 private static final long serialVersionUID = 1L;
	private String id;
	private String title;
	private String tagline;
	private String short_description;
	private String longdescr;
	private String price;
	private String subscription;
	private String period;
	private String sortorder;
	private String status;
	private String ownerToken;
	private String thumbUrl;
	private String largeImageUrl;
	private String sku;
	private String publish_month_year;
	/**
	 * Read with getInt rather than getString, so the catalogue must send a number for isdefault or
	 * parsing throws JSONException. It stays 0 when the key is absent.
	 */
	private int isDefault;
	private String pdffile;
	private String zipfileUrl;
	/**
	 * These path, state and folder fields are never read from the catalogue JSON, so they stay
	 * null until other code sets them.
	 */
	private String magazinePath;
	private String thumbImagePath;
	/**
	 * DownloadMagazineListener sets this to INQUEUE before it asks for the zip URL, and the home
	 * adapter sets it to UNZIPPED when the extracted files are found.
	 */
	private DownloadState downloadState;
	private String magazineFolderName;


	/**
	 * Stays null when the entry has no image_gallery key, and becomes an empty list when the key
	 * holds an empty array, so callers must handle both cases.
	 */
	private ArrayList<ImageUrls> galleryList = null;
	
	
	
	/**
	 * JSON key names used by the parsers below and by request code elsewhere; key_magazine is also
	 * the Intent extra name used to pass a Magazine to the download service.
	 */
	public static String key_magazines	= "magazines" ;
	public static String key_magazine	= "magazine";
	public static String key_id	= "id" ;
	public static String key_title	= "title" ;
	public static String key_tagline        = "tagline" ;
	public static String key_short_description	= "short_description";
	/**
	 * The catalogue name differs from the field name: full_description fills longdescr,
	 * issubscription fills subscription, thumb_image fills thumbUrl and large_image fills
	 * largeImageUrl.
	 */
	public static String key_full_description	= "full_description";
	public static String key_price	= "price" ;
	public static String key_pricetext	= "pricetext" ;
	public static String key_issubscription	= "issubscription";
	public static String key_period	= "period" ;
	public static String key_sortorder	= "sortorder";
	public static String key_status	= "status";
	public static String key_thumb_image	= "thumb_image";
	public static String key_pdffile	= "pdffile";
	public static String key_frequency	= "frequency";
	public static String key_frequencytype	= "frequencytype";
	public static String key_isdefault	= "isdefault";
	public static String key_last_modify	= "last_modify";
	public static String key_publish_month_year	= "publish_month_year";
	public static String key_large_image	= "large_image";
	public static String key_sku	= "sku";
	public static String key_image_gallery 	= "image_gallery";

	public String getId() {
		return id;
	}

	public void setId(String magazine_id) {
		this.id = magazine_id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String magazine_title) {
		this.title = magazine_title;
	}

	public String getTagline() {
		return tagline;
	}

	public void setTagline(String magazine_tagline) {
		this.tagline = magazine_tagline;
	}

	public String getShort_description() {
		return short_description;
	}

	public void setShort_description(String magazine_short_description) {
		this.short_description = magazine_short_description;
	}

    public String getPrice() {
		return price;
	}

	public void setPrice(String magazine_price) {
		this.price = magazine_price;
	}

	public String getLongdescr() {
		return longdescr;
	}

	public void setLongdescr(String magazine_longdescr) {
		this.longdescr = magazine_longdescr;
	}

	public String getSubscription() {
		return subscription;
	}

	public void setSubscription(String magazine_subscription) {
		this.subscription = magazine_subscription;
	}

	public String getPeriod() {
		return period;
	}

	public void setPeriod(String magazine_period) {
		this.period = magazine_period;
	}

	public String getSortorder() {
		return sortorder;
	}

	public void setSortorder(String magazine_sortorder) {
		this.sortorder = magazine_sortorder;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String magazine_status) {
		this.status = magazine_status;
	}

	public String getThumbUrl() {
		return thumbUrl;
	}

	/**
	 * Holds the remote thumbnail URL from thumb_image, not a local file path.
	 */
	public void setThumbUrl(String thumbnail_image) {
		this.thumbUrl = thumbnail_image;
	}

	public int getIsDefault() {
		return isDefault;
	}

	public void setIsDefault(int mag_isdefault) {
		this.isDefault = mag_isdefault;
	}

	public String getPdffile() {
		return pdffile;
	}

	public void setPdffile(String magazine_pdf_file) {
		this.pdffile = magazine_pdf_file;
	}
	
	public String getZipfileUrl() {
		return zipfileUrl;
	}

	public void setZipfileUrl(String zipfileUrl) {
		this.zipfileUrl = zipfileUrl;
	}
	
	public String getMagazinePath() {
		return magazinePath;
	}

	public void setMagazinePath(String magazinePath) {
		this.magazinePath = magazinePath;
	}
	
	public String getThumbImagePath() {
		return thumbImagePath;
	}

	public void setThumbImagePath(String thumbImagePath) {
		this.thumbImagePath = thumbImagePath;
	}

	public String getOwnerToken() {
		return ownerToken;
	}

	/**
	 * The download flow sets this to the stored user token, or to User.KEY_FREE when there is
	 * none.
	 */
	public void setOwnerToken(String ownerToken) {
		this.ownerToken = ownerToken;
	}

	public String getLargeImageUrl() {
		return largeImageUrl;
	}

	public void setLargeImageUrl(String largeImageUrl) {
		this.largeImageUrl = largeImageUrl;
	}
	
	public String getSku() {
		return sku;
	}

	public void setSku(String sku) {
		this.sku = sku;
	}

	public String getPublish_month_year() {
		return publish_month_year;
	}

	public void setPublish_month_year(String publish_month_year) {
		this.publish_month_year = publish_month_year;
	}

	public ArrayList<ImageUrls> getGalleryList() {
		return galleryList;
	}

	public void setGalleryList(ArrayList<ImageUrls> galleryList) {
		this.galleryList = galleryList;
	}
	
	public DownloadState getDownloadState() {
		return downloadState;
	}

	public void setDownloadState(DownloadState state) {
		this.downloadState = state;
	}

	public String getMagazineFolderName() {
		return magazineFolderName;
	}

	public void setMagazineFolderName(String magazineFolderName) {
		this.magazineFolderName = magazineFolderName;
	}

	/* Parse the response and store values in an objects */
  public static List<Magazine> parseJsonArray(String response) throws JSONException {

      // Null is returned on purpose when the status check fails, which tells callers apart from a
      // catalogue whose magazines array is empty and gives an empty list.
      List<Magazine> magList = null;

      // Create Json object for Complete Json Data
      JSONObject jsonObject = new JSONObject(response);

      // Both conditions are needed: the result entry must equal "ok" in any letter case, and a
      // magazines array must exist. If either is missing, no list is created and null is returned.
      if ((jsonObject.has(Utilities.KEY_RESULT) && jsonObject.getString(Utilities.KEY_RESULT).equalsIgnoreCase("ok"))
		&& jsonObject.has(key_magazines)) {

			magList = new ArrayList<Magazine>();
			
            // Creating JSONArray from JSONObject
            JSONArray jsonArray = jsonObject.getJSONArray(key_magazines);


			// Keeps server order, so an array of two entries gives a two-element list in the same
			// order. A non-object element makes getJSONObject throw and stops the whole parse.
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject2 = jsonArray.getJSONObject(i);
				magList.add(Magazine.parseJsonObject(jsonObject2));
			}

		}

		return magList;

	}

	public static Magazine parseJsonObject(JSONObject jsonObject2) throws JSONException {

		// Each field below is set only if its key exists, so missing keys leave String fields
		// null. For example, {"id":"7","isdefault":1} gives id "7", isDefault 1 and every other
		// field null.
		Magazine magazine = new Magazine();

		if (jsonObject2.has(key_price)) 
			magazine.setPrice(jsonObject2.getString(key_price));
		
		if (jsonObject2.has(key_short_description)) 
			magazine.setShort_description(jsonObject2.getString(key_short_description));
		
		if (jsonObject2.has(key_sortorder)) 
			magazine.setSortorder(jsonObject2.getString(key_sortorder));

		
		if (jsonObject2.has(key_status)) 
			magazine.setStatus(jsonObject2.getString(key_status));
		
		if (jsonObject2.has(key_tagline)) 
			magazine.setTagline(jsonObject2.getString(key_tagline));
		
		if (jsonObject2.has(key_title)) 
			magazine.setTitle(jsonObject2.getString(key_title));
		
		if (jsonObject2.has(key_id)) 
			magazine.setId(jsonObject2.getString(key_id));
		
		if (jsonObject2.has(key_thumb_image)) 
			magazine.setThumbUrl(jsonObject2.getString(key_thumb_image));
		
		if (jsonObject2.has(key_isdefault)) 
			magazine.setIsDefault(jsonObject2.getInt(key_isdefault));
		
		if (jsonObject2.has(key_issubscription)) 
			magazine.setSubscription(jsonObject2.getString(key_issubscription));
		
		if (jsonObject2.has(key_full_description)) 
			magazine.setLongdescr(jsonObject2.getString(key_full_description));
		
		if (jsonObject2.has(key_pdffile)) 
			magazine.setPdffile(jsonObject2.getString(key_pdffile));
		
		if (jsonObject2.has(key_large_image)) 
			magazine.setLargeImageUrl(jsonObject2.getString(key_large_image));
		
		if (jsonObject2.has(key_publish_month_year)) 
			magazine.setPublish_month_year(jsonObject2.getString(key_publish_month_year));
		
		if (jsonObject2.has(key_sku)) 
			magazine.setSku(jsonObject2.getString(key_sku));
		
		if (jsonObject2.has(key_period)) 
			magazine.setPeriod(jsonObject2.getString(key_period));
		
		
		// Each gallery element is parsed by ImageUrls.parseJsonObject, and the finished list
		// replaces galleryList only after all elements parse.
		if (jsonObject2.has(key_image_gallery)) 
		{
			JSONArray jsonArray = jsonObject2.getJSONArray(key_image_gallery);
			ArrayList<ImageUrls> urlList = new ArrayList<ImageUrls>();
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject json = jsonArray.getJSONObject(i);
				ImageUrls imageUrls = ImageUrls.parseJsonObject(json);
				urlList.add(imageUrls);

				}
			magazine.setGalleryList(urlList);
		}
		return magazine;

	}
}
