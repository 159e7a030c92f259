function $(id){return document.getElementById(id);}

function XHR(method,url,data,callback){
	var x=new XMLHttpRequest();
	x.open(method,url);
	if(typeof data=='string')x.setRequestHeader('Content-Type','application/x-www-form-urlencoded');
	x.onload=function(){if(callback)callback(x.responseText,x.status);};
	x.send(data);
}

function XHR_post(url,data,callback){XHR('POST',url,data,callback);}

// html takes e's place when it holds an element of e's id, else becomes e's content; its scripts run.
function fill(e,html){
	var t=document.createElement('div');
	t.innerHTML=html;
	var n=e.id&&t.querySelector('[id="'+e.id+'"]');
	if(n)e.replaceWith(n);else e.innerHTML=html;
	t.querySelectorAll('script').forEach(function(s){window.eval(s.text);});
}

Element.prototype.replace=function(url){var e=this;XHR('GET',url||e.dataset.url,null,function(t){fill(e,t);});};
Element.prototype.getChildren=function(){return Array.from(this.children);};

function c_(e){while(e&&!(e.id&&e.id.indexOf('c_')==0))e=e.parentNode;return e;}

var JS={loaded:{},get:function(name,callback){
	if(JS.loaded[name])return callback();
	var s=document.createElement('script');
	s.src=context+'/'+name+'.js';
	s.onload=function(){JS.loaded[name]=true;callback();};
	document.head.appendChild(s);
}};

var Dialog={
	open:function(url){
		Dialog.close();
		var d=document.body.appendChild(document.createElement('dialog'));
		d.id='dialog';
		d.innerHTML='<button class="close" onclick="Dialog.close()">&times;</button><div></div>';
		d.showModal();
		XHR('GET',url,null,function(t){fill(d.lastChild,t);});
	},
	close:function(){var d=$('dialog');if(d)d.remove();},
	save:function(f){
		var ok=true;
		f.querySelectorAll('input').forEach(function(i){if(i.validate&&!i.validate())ok=false;});
		if(ok)XHR_post(f.action,new FormData(f),function(t,status){
			if(status!=200)return f.querySelector('.text-danger').textContent=t;
			Dialog.close();
			window.eval(t);
		});
		return false;
	}
};

function Delete(url,id){
	if(confirm('Delete?'))XHR_post(url,'db_cmd=delete&db_key_value='+id,function(t,status){if(status==200)window.eval(t);else alert(t);});
}

var Gallery={
	initialize:function(options){Gallery.options=options;},
	setFiles:function(files,ids,titles){Gallery.files=files;Gallery.ids=ids;Gallery.titles=titles;},
	open:function(index,comment_id){
		var g=Gallery,d=$('gallery_overlay')||document.body.appendChild(document.createElement('dialog'));
		d.id='gallery_overlay';
		d.style.cssText='background:#000;color:#fff;text-align:center';
		if(!d.open)d.showModal();
		g.index=index=(index+g.files.length)%g.files.length;
		d.innerHTML='<p><a href="javascript:Gallery.open(Gallery.index-1)">&lt; previous</a> | <a href="javascript:Gallery.open(Gallery.index+1)">next &gt;</a> | <a href="javascript:Gallery.close()">close</a></p><img style="max-width:95%" src="'+g.options.url_base+'/'+g.files[index]+'"><div>'+g.titles[index]+'</div><div id="gallery_comments"></div>';
		if(g.options.show_comments)XHR('GET',g.options.url_base+'?action=comments&db_key_value='+g.ids[index],null,function(t){
			var c=$('gallery_comments'),e;
			c.innerHTML=t;
			if(e=comment_id&&c.querySelector('#comment'+comment_id))e.scrollIntoView(),e.style.background='#665';
		});
	},
	close:function(){var d=$('gallery_overlay');if(d)d.remove();},
	rotate:function(row,direction){
		XHR_post(Gallery.options.url_base,'action=rotate+'+direction+'&db_key_value='+Gallery.ids[row],function(){
			var img=document.querySelector('[id=pic'+row+'] img');
			img.src=img.src.split('?')[0]+'?'+Date.now();
		});
	},
	rotateClockwise:function(row){Gallery.rotate(row,'clockwise');},
	rotateCounterclockwise:function(row){Gallery.rotate(row,'counterclockwise');}
};
