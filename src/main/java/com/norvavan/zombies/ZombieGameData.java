/*
 * Uploads locally saved game progress to the server. Each method reads the first entry of one
 * saved file through ExternalStorage and prefixes it with the device id passed to the constructor
 * and an eight-equals separator. It then DES-encodes the result and posts it to an endpoint under
 * BaseUrl.
 */
package com.norvavan.zombies;

import android.content.Context;

import com.norvavan.datasdk.utils.EncodeDES;
import com.norvavan.datasdk.utils.ExternalStorage;
import com.norvavan.datasdk.utils.HttpRequest;

public class ZombieGameData {
	private static final String BaseUrl = "http://api.example/interface/user/";
	private Context context;
	private ExternalStorage Requfile;
	private HttpRequest Request;
	private String IMEI = "";
	private EncodeDES DES;
	public ZombieGameData(Context c,String i){
		context = c;
		Requfile = new ExternalStorage(context);
		Request = new HttpRequest();
		IMEI=i;
		DES = new EncodeDES();
	}
	
	public void GetZombieData(){
		String Data="";
		if(Requfile==null){
			Requfile = new ExternalStorage(context);
		}
		String[] arr =Requfile.Read("Pd00000.dat");
		// No file contents means no upload; an empty array still sends the device id with empty
		// data, and a null first entry sends nothing.
		if(arr!=null){
			if(arr.length>0){
				Data = arr[0];
			}else{
				Data = "";
			}
			if(Data!=null){
				String senddata = DES.Encode((IMEI+"========"+Data).getBytes());
				Request.Post(BaseUrl+"zombiedata", senddata);
			}
		}
	}
	
	public void GetZombieGun(){
		String Data="";
		if(Requfile==null){
			Requfile = new ExternalStorage(context);
		}
		String[] arr =Requfile.Read("Pg000.dat");
		if(arr!=null){
			if(arr.length>0){
				Data = arr[0];
			}else{
				Data = "";
			}
			if(Data!=null){
				String senddata = DES.Encode((IMEI+"========"+Data).getBytes());
				// This method posts through PostThread, while the other two use Post.
				Request.PostThread(BaseUrl+"zombiegun", senddata);
			}
		}
	}
	public void GetZombieSkill(){
		String Data="";
		if(Requfile==null){
			Requfile = new ExternalStorage(context);
		}
		String[] arr =Requfile.Read("Sk.dat");
		if(arr!=null){
			if(arr.length>0){
				Data = arr[0];
			}else{
				Data = "";
			}
			if(Data!=null){
				String senddata = DES.Encode((IMEI+"========"+Data).getBytes());
				Request.Post(BaseUrl+"zombieskill", senddata);
			}
		}
	}
}
