package com.welleno.model;

/**
 * One image of a product's gallery.
 */
public class ProductImage {
}
