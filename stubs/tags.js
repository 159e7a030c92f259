// Stand-in for the third-party TextboxList widget, which cannot be had here: the tags as removable
// labels before a text input that suggests known tags. Only what TagsColumn calls.
function TextboxList(id,options){
	var t=this,list=document.createElement('datalist');
	t.input=$(id);
	t.input.type='hidden';
	t.options=options;
	t.tags=[];
	t.container=document.createElement('div');
	t.container.setStyle=function(name,value){this.style.setProperty(name,typeof value=='number'?value+'px':value);};
	t.container.getSize=function(){return {x:this.offsetWidth,y:this.offsetHeight};};
	t.entry=document.createElement('input');
	t.entry.className='form-control';
	t.entry.setAttribute('list',list.id=id+'_list');
	t.entry.onkeydown=function(e){if(e.key=='Enter'||e.key==','){t.blur();return false;}};
	t.container.append(t.entry,list);
	t.input.parentNode.insertBefore(t.container,t.input);
	t.plugins={autocomplete:{setValues:function(values){list.innerHTML='';values.forEach(function(v){var o=document.createElement('option');o.value=v[1];list.appendChild(o);});}}};
}

TextboxList.prototype.add=function(tag){
	var t=this,label=document.createElement('span');
	t.tags.push(tag);
	label.className='label label-info';
	label.textContent=tag+' \u00d7';
	label.onclick=function(){t.tags.splice(t.tags.indexOf(tag),1);label.remove();t.blur();};
	t.container.insertBefore(label,t.entry);
	t.blur();
	return t;
};

TextboxList.prototype.blur=function(){
	var text=this.entry.value.trim();
	this.entry.value='';
	if(text&&this.tags.indexOf(text)==-1)this.add(text);
	this.input.value=this.options.encode(this.tags.map(function(tag){return [null,tag,null];}));
};
