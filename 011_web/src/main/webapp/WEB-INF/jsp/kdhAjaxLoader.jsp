<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<div class="kdh-ajax-loader">Loading...</div>
