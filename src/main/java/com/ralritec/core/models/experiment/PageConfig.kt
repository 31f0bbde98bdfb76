package com.ralritec.core.models.experiment

data class PageConfig(val pageId:Int,val pageName:String,val version:String,val data: PageData?)
