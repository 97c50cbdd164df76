package com.welretec.android.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the order lists of product models for vendors.
 *
 */
public class VendorOrderModel
{
	/**
	 * The outer list is created here, so it starts empty rather than null. Each inner list holds
	 * one order's products.
	 */
	private ArrayList<List<ProductModel>> productModel=new ArrayList<List<ProductModel>>();
	
	public ArrayList<List<ProductModel>> getOrderList()
	{
		return productModel;
	}
	
	
	/**
	 * Clears in place, so anyone holding the list from getOrderList sees it emptied too.
	 */
	public void ResetOrderList()
	{
		if(productModel != null)
			productModel.clear();
	}
	
	
	
}
