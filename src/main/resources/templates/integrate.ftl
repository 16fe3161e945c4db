<?xml version="1.0" encoding="UTF-8"?>
<docinfo>
<header><rearchflag>addnew</rearchflag><creater>${integrateSystem!}</creater><#if printTplNumber??><printtplnumber>${printTplNumber}</printtplnumber></#if></header>
<dataList>
<#list data as row>
<data><#list row?keys as key><#if key != "file"><@field name=key value=(row[key])!""/></#if></#list><#if row.file??><file-list><#list row.file as f><file><name>${f.fileName}</name></file></#list></file-list></#if></data>
</#list>
</dataList>
</docinfo>
<#-- One page of an integrated system's records as the archive package XML: each record's fields become elements of
     its <data> (an object becomes nested elements, a list repeats the element), its files the <file-list>. -->
<#macro field name value><#if value?is_hash><${name}><#list value?keys as key><@field name=key value=(value[key])!""/></#list></${name}><#elseif value?is_sequence><#list value as item><@field name=name value=item/></#list><#elseif value?is_number || value?is_boolean><${name}>${value?c}</${name}><#else><${name}>${value}</${name}></#if></#macro>
