/*
 * Carries a package code, a flow amount and its unit as plain properties; flow is a boxed Long, so
 * it is null until a value is set.
 */
package com.telnonor.pool.entity;

public class FluxPoolPackage {
	
     private String packageCode;  
     private Long flow;  
     private String packageUnit;  
       
    public String getPackageCode() {  
        return packageCode;  
    }  
    public Long getFlow() {  
        return flow;  
    }  
    public String getPackageUnit() {  
        return packageUnit;  
    }  
    public void setPackageCode(String packageCode) {  
    	this.packageCode = packageCode;  
    }  
    public void setFlow(Long flow) {  
    	this.flow = flow;  
    }  
    public void setPackageUnit(String packageUnit) {  
    	this.packageUnit = packageUnit;  
    } 
}
