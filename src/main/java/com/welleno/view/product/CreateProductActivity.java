/*
 * Runs a product form against the server: onCreate wires the views and listeners, then load
 * fetches the form data inside withToken, fills the category spinner and, for an existing product,
 * every field. Leaving the code field or typing a title asks the server for suggestions, and
 * picking an image uploads it and keeps the returned url in imageUrl. save copies the loaded form,
 * overwrites the edited fields, sends it, merges the answer into the local item table and closes
 * through changed; delete also drops the product from the local table and the cart. The form and
 * imageUrl fields carry values between loading, uploading and saving.
 */
package com.welleno.view.product;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.squareup.picasso.Picasso;
import com.welleno.R;
import com.welleno.data.Cart;
import com.welleno.data.Products;
import com.welleno.data.Token;
import com.welleno.db.DbHelper;
import com.welleno.helper.MooHelper;
import com.welleno.model.CategoryItem;
import com.welleno.model.Product;
import com.welleno.view.JsonAnswer;
import com.welleno.view.helper.FormActivity;

import io.reactivex.rxjava3.functions.Consumer;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Creates a product, or with EXTRA_PRODUCT_ID edits or deletes one, on the server and in the local
 * item table: title, price, cost, code, category, image, wholesale tiers and stock.
 */
public class CreateProductActivity extends FormActivity {

    public static final String EXTRA_PRODUCT_ID = "product_id";
    /**
     * Request code for the image picker, matched in onActivityResult so that other results are
     * ignored.
     */
    private static final int PICK_IMAGE = 1;

    /**
     * Null means a new product: load then sends no id and fills only the categories, and save's
     * JSON carries no id.
     */
    private Integer productId = null;
    private AutoCompleteTextView eTitle;
    private EditText ePrice, eCost, eCode, eQuantity;
    private Spinner spinnerCategory;
    private ArrayAdapter<CategoryItem> categoryAdapter;
    private LinearLayout wholesaleList;
    private CheckBox checkInventory;
    private ImageView image;
    /**
     * Empty means no image. The picker upload and the code suggestion replace it, and save sends
     * it as the product's image.
     */
    private String imageUrl = "";
    /**
     * The loaded form; saving sends it back with the edited fields, so the ones this screen does
     * not show (discount, description) keep their values.
     */
    private JSONObject form = new JSONObject();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The id initForm returns sets the mode for the whole screen, so it must be read before
        // load runs.
        productId = initForm(R.layout.activity_create_product, EXTRA_PRODUCT_ID, R.string.catalogue_new_product, R.string.catalogue_edit_product);

        eTitle = findViewById(R.id.input_title);
        ePrice = findViewById(R.id.input_price);
        eCost = findViewById(R.id.input_cost);
        eCode = findViewById(R.id.input_code);
        eQuantity = findViewById(R.id.input_quantity);
        checkInventory = findViewById(R.id.checkInventory);
        image = findViewById(R.id.image);
        wholesaleList = findViewById(R.id.wholesaleList);
        spinnerCategory = findViewById(R.id.spinnerCategory);
        // Starts empty and is filled only when load's answer arrives, so the spinner has no
        // selection until then and a save sends category_id 0.
        categoryAdapter = new ArrayAdapter<>(this, R.layout.support_simple_spinner_dropdown_item, new ArrayList<>());
        spinnerCategory.setAdapter(categoryAdapter);

        findViewById(R.id.btnAddWholesale).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A blank tier row; save skips any row whose from or price does not parse, so an
                // untouched row is never sent.
                addTier("", "", "");
            }
        });
        findViewById(R.id.btnImage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chosen content comes back to onActivityResult under PICK_IMAGE.
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_IMAGE);
            }
        });
        // The listeners are attached before load, but load's setText on the title cannot start a
        // name search, because the title watcher returns unless the field has focus.
        initSuggestions();
        load();
    }

    /**
     * Fills the form, categories included, from the server's form data (empty for a new product).
     */
    private void load() {
        showProgress(R.string.loading);
        withToken(new Consumer<String>() {
            @Override
            public void accept(String s) throws Throwable {
                // A null productId asks for an empty new-product form; the country and selected
                // store are sent with every request.
                api().getCreateProduct(Token.getInstance().getAccessToken(), MooHelper.getInstance().getISO3Country(getApplicationContext()),
                        productId == null ? null : productId.toString(), MooHelper.getInstance().getSelectStoreId(getApplicationContext()))
                        .enqueue(new JsonAnswer(getApplicationContext(), progress, false) {
                            @Override
                            protected void onAnswer(JSONObject body) throws Exception {
                                form = body;
                                // Taking the list out of form keeps save's copy of form from
                                // sending every category back to the server.
                                JSONArray categories = (JSONArray) form.remove("categories");
                                for (int i = 0; categories != null && i < categories.length(); i++) {
                                    categoryAdapter.add(new CategoryItem(categories.getJSONObject(i)));
                                    // Position i matches the adapter index only because the
                                    // adapter starts empty and items are appended in order; optInt
                                    // gives 0 when category_id is missing.
                                    if (categoryAdapter.getItem(i).getId() == form.optInt("category_id")) {
                                        spinnerCategory.setSelection(i);
                                    }
                                }
                                if (productId == null) return;
                                eTitle.setText(form.optString("title"));
                                ePrice.setText(MooHelper.getInstance().formatNumber(form.optDouble("price", 0)));
                                eCost.setText(MooHelper.getInstance().formatNumber(form.optDouble("cost", 0)));
                                eCode.setText(form.optString("code"));
                                setImage(form.optString("image"));
                                JSONArray tiers = form.optJSONArray("wholesale_price");
                                for (int i = 0; tiers != null && i < tiers.length(); i++) {
                                    JSONObject tier = tiers.getJSONObject(i);
                                    // A tier marked to_no_limit shows an empty to field, which
                                    // save turns back into to_no_limit true, so the flag survives
                                    // an edit that leaves the row alone.
                                    addTier(tier.optString("from"), tier.optBoolean("to_no_limit") ? "" : tier.optString("to"),
                                            MooHelper.getInstance().formatNumber(tier.optDouble("price", 0)));
                                }
                                checkInventory.setChecked(form.optBoolean("allow_inventory"));
                                eQuantity.setText(form.optString("quantity"));
                            }
                        });
            }
        });
    }

    private void addTier(String from, String to, String price) {
        View row = LayoutInflater.from(this).inflate(R.layout.product_wholesale_row, wholesaleList, false);
        ((EditText) row.findViewById(R.id.tier_from)).setText(from);
        ((EditText) row.findViewById(R.id.tier_to)).setText(to);
        ((EditText) row.findViewById(R.id.tier_price)).setText(price);
        row.findViewById(R.id.tier_remove).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wholesaleList.removeView(row);
            }
        });
        wholesaleList.addView(row);
    }

    private void setImage(String url) {
        // A null url becomes empty, and an empty url leaves whatever picture the view already
        // shows.
        imageUrl = url == null ? "" : url;
        if (!imageUrl.isEmpty()) {
            Picasso.get().load(imageUrl).into(image);
        }
    }

    /**
     * A known code fills an empty form from the server's catalogue; typed titles offer the
     * catalogue's matching names.
     */
    private void initSuggestions() {
        eCode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                String code = eCode.getText().toString().trim();
                // The lookup runs only when the field loses focus with a non-empty code and the
                // title is still empty, so a typed title is never overwritten.
                if (hasFocus || code.isEmpty() || !eTitle.getText().toString().trim().isEmpty()) return;
                withToken(new Consumer<String>() {
                    @Override
                    public void accept(String s) throws Throwable {
                        api().suggestProductByCode(Token.getInstance().getAccessToken(), code).enqueue(new JsonAnswer(getApplicationContext(), null, true) {
                            @Override
                            protected void onAnswer(JSONObject body) {
                                // The title is checked again because the user may have typed one
                                // while the request was under way.
                                if (!body.optBoolean("success") || !eTitle.getText().toString().isEmpty()) return;
                                eTitle.setText(body.optString("title"));
                                // Price is filled only if it is still empty; the suggested image
                                // replaces any current one.
                                if (ePrice.getText().toString().isEmpty()) {
                                    ePrice.setText(MooHelper.getInstance().formatNumber(body.optDouble("price", 0)));
                                }
                                setImage(body.optString("image"));
                            }
                        });
                    }
                });
            }
        });
        eTitle.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String keyword = s.toString().trim();
                // Needs at least two characters and focus, so changes made in code while the field
                // is unfocused send no request. Each qualifying keystroke sends a request of its
                // own.
                if (keyword.length() < 2 || !eTitle.hasFocus()) return;
                withToken(new Consumer<String>() {
                    @Override
                    public void accept(String s) throws Throwable {
                        api().suggestProductsByName(Token.getInstance().getAccessToken(), keyword).enqueue(new JsonAnswer(getApplicationContext(), null, true) {
                            @Override
                            protected void onAnswer(JSONObject body) throws Exception {
                                JSONArray found = body.getJSONArray("products");
                                ArrayList<String> titles = new ArrayList<>();
                                for (int i = 0; i < found.length(); i++) {
                                    titles.add(found.getJSONObject(i).getString("title"));
                                }
                                // Each answer replaces the dropdown adapter with a fresh list of
                                // matching titles.
                                eTitle.setAdapter(new ArrayAdapter<>(CreateProductActivity.this,
                                        R.layout.support_simple_spinner_dropdown_item, titles));
                            }
                        });
                    }
                });
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks, other request codes and results without a uri end here with no upload.
        if (requestCode != PICK_IMAGE || resultCode != RESULT_OK || data == null || data.getData() == null) return;
        byte[] bytes;
        // The whole file is read into memory before upload; a read failure shows a toast and stops
        // without touching the current image.
        try (InputStream in = getContentResolver().openInputStream(data.getData())) {
            bytes = in.readAllBytes();
        } catch (Exception e) {
            toast(getString(R.string.something_went_wrong));
            return;
        }
        Uri uri = data.getData();
        String type = getContentResolver().getType(uri);
        // The extension follows the content type: for example "image/png" gives ".png", and any
        // other type, or none, gives ".jpg".
        String name = uri.getLastPathSegment() + (type != null && type.endsWith("png") ? ".png" : ".jpg");
        showProgress(R.string.saving);
        withToken(new Consumer<String>() {
            @Override
            public void accept(String s) throws Throwable {
                // The token goes as its own text/plain part beside the file part; a null content
                // type is sent as image/jpeg.
                api().uploadFile(RequestBody.create(Token.getInstance().getAccessToken(), MediaType.parse("text/plain")),
                        MultipartBody.Part.createFormData("file", name, RequestBody.create(bytes, MediaType.parse(type == null ? "image/jpeg" : type))))
                        .enqueue(new JsonAnswer(getApplicationContext(), progress, false) {
                            @Override
                            protected void onAnswer(JSONObject body) throws Exception {
                                // The returned url only takes effect on the server when the next
                                // save sends it.
                                setImage(body.getString("url"));
                            }
                        });
            }
        });
    }

    @Override
    protected void save() {
        String title = eTitle.getText().toString().trim();
        Double price = number(ePrice);
        if (title.isEmpty()) {
            eTitle.setError(getString(R.string.catalogue_title_required));
            return;
        }
        // number returns null for empty or non-numeric text, so a blank price blocks the save here
        // before anything is sent.
        if (price == null) {
            ePrice.setError(getString(R.string.catalogue_price_required));
            return;
        }
        JSONObject product;
        try {
            // Working on a copy built from form's text leaves form unchanged if the save fails, so
            // a retry starts again from the loaded data.
            product = new JSONObject(form.toString());
            // For a new product productId is null, and org.json's put with a null value removes
            // the key, so no id is sent.
            product.put("id", productId);
            product.put("title", title);
            product.put("price", price);
            // A blank or unreadable cost is sent as 0.
            product.put("cost", number(eCost) == null ? 0 : number(eCost));
            product.put("code", eCode.getText().toString().trim());
            CategoryItem category = (CategoryItem) spinnerCategory.getSelectedItem();
            // getSelectedItem is null while the spinner is still empty, which is sent as category
            // 0.
            product.put("category_id", category == null ? 0 : category.getId());
            product.put("image", imageUrl);
            JSONArray tiers = new JSONArray();
            for (int i = 0; i < wholesaleList.getChildCount(); i++) {
                View row = wholesaleList.getChildAt(i);
                Double from = number(row.findViewById(R.id.tier_from));
                Double to = number(row.findViewById(R.id.tier_to));
                Double tierPrice = number(row.findViewById(R.id.tier_price));
                // Rows missing from or price are silently dropped. For example from "10", to "",
                // price "2.5" becomes from 10, to 0, price 2.5, to_no_limit true; from "10.7" is
                // cut to 10 by intValue.
                if (from == null || tierPrice == null) continue;
                tiers.put(new JSONObject().put("from", from.intValue()).put("to", to == null ? 0 : to.intValue())
                        .put("price", tierPrice).put("to_no_limit", to == null));
            }
            product.put("wholesale_price", tiers);
            product.put("allow_inventory", checkInventory.isChecked());
            Double quantity = number(eQuantity);
            // Blank quantity is sent as 0; a fractional entry such as 3.9 is cut to 3.
            product.put("quantity", quantity == null ? 0 : quantity.intValue());
        } catch (Exception e) {
            // Any failure while building the JSON ends the save quietly, with no message and no
            // request.
            return;
        }
        showProgress(R.string.saving);
        withToken(new Consumer<String>() {
            @Override
            public void accept(String s) throws Throwable {
                api().saveProduct(Token.getInstance().getAccessToken(), MooHelper.getInstance().getISO3Country(getApplicationContext()), product.toString(),
                        MooHelper.getInstance().getSelectStoreId(getApplicationContext())).enqueue(new JsonAnswer(getApplicationContext(), progress, false) {
                    @Override
                    protected void onAnswer(JSONObject body) throws Exception {
                        // Only the product in the answer is merged into the local item table,
                        // keyed by its id.
                        Product saved = new Product(body);
                        HashMap<Integer, Product> products = new HashMap<>();
                        products.put(saved.getId(), saved);
                        DbHelper.getInstance(getApplicationContext()).updateItems(products);
                        changed();
                    }
                });
            }
        });
    }

    @Override
    protected void delete() {
        showProgress(R.string.saving);
        withToken(new Consumer<String>() {
            @Override
            public void accept(String s) throws Throwable {
                // Delete depends on productId being set; with a null id the toString call would
                // throw.
                api().deleteProduct(Token.getInstance().getAccessToken(), productId.toString()).enqueue(new JsonAnswer(getApplicationContext(), progress, false) {
                    @Override
                    protected void onAnswer(JSONObject body) {
                        // After the server confirms, the product leaves both the local table and
                        // the cart, so the cart keeps no line for a deleted product.
                        DbHelper.getInstance(getApplicationContext()).deleteProduct(productId.toString());
                        Cart.getInstance().remove(productId);
                        changed();
                    }
                });
            }
        });
    }

    private void changed() {
        // Subscribers to the product change stream are told before the screen closes, so lists can
        // reload from the updated table.
        Products.getInstance().getOnChange().onNext("");
        finish();
    }

    /**
     * Returns null for empty or non-numeric text. Fields filled with formatNumber parse back here,
     * because formatNumber output is read with Double.parseDouble, as the test suite checks.
     */
    private Double number(EditText field) {
        try {
            return Double.parseDouble(field.getText().toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
