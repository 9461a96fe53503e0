/*
 * Plain holder for one scan's result: the weight as text and the barcode texts as an array.
 */
package com.brivavio.bean;

public class CommodityInfo {

	private String weight;
	private String[] barcodeArr;

	public String getWeight() {
		return weight;
	}

	public void setWeight(String weight) {
		this.weight = weight;
	}

	public String[] getBarcodeArr() {
		return barcodeArr;
	}

	public void setBarcodeArr(String[] barcodeArr) {
		this.barcodeArr = barcodeArr;
	}
}
