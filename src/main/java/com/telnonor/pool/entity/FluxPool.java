/*
 * Holds one row of the pool business file as parsed by BiFluxPoolImportHandler and handed to the
 * insertFluxPoolGroup statement.
 */
package com.telnonor.pool.entity;

public class FluxPool {
	
     private String areaCode;//地域编码  
     /**
      * Filled with the part after the underscore in the file's second column, so 01_123 gives 123;
      * together with productCode it forms the row's unique key.
      */
     private String ecCode;
     private String bassProductCode; 
     private String productCode;
     private String productName;  
       
    public String getAreaCode() {  
        return areaCode;  
    }  
    
    public String getEcCode() {  
        return ecCode;  
    }  
    public String getBassProductCode() {  
        return bassProductCode;  
    }  
    public String getProductCode() {  
        return productCode;  
    }  
	public String getProductName() {  
        return productName;  
    } 
	
    public void setAreaCode(String areaCode) {  
    	this.areaCode = areaCode;  
    }  
    public void setEcCode(String ecCode) {  
    	this.ecCode = ecCode;  
    }  
    public void setBassProductCode(String bassProductCode) {  
    	this.bassProductCode = bassProductCode;  
    }  
    public void setProductCode(String productCode) {  
    	this.productCode = productCode;  
    }
    public void setProductName(String productName) {  
    	this.productName = productName;  
    }
}
