<%@ include file="header.jspf" %>
<%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt" %>
<h1>History</h1>
<form method="get" action="${ctx}/history/">
  <input name="serialNumber" value="${fn:escapeXml(serialNumber)}" placeholder="Serial number">
  <input name="timeFrom" value="${fn:escapeXml(timeFrom)}" placeholder="from dd.MM.yyyy">
  <input name="timeTo" value="${fn:escapeXml(timeTo)}" placeholder="to dd.MM.yyyy">
  <button>Filter</button>
</form>
<p>${filtered} of ${total} entries</p>
<table border="1">
  <tr><th>Time</th><th>Serial number</th><th>Vendor</th><th>Model</th><th>Request</th><th>Result</th><th>IP</th><th>Description</th></tr>
  <c:forEach items="${entries}" var="e">
    <tr>
      <td><fmt:formatDate value="${e.time}" pattern="dd.MM.yyyy HH:mm:ss"/></td>
      <td>${fn:escapeXml(e.serialNumber)}</td><td>${fn:escapeXml(e.vendor)}</td><td>${fn:escapeXml(e.model)}</td>
      <td>${e.requestType}</td><td>${e.status ? 'OK' : 'Error'}</td><td>${fn:escapeXml(e.ip)}</td>
      <td>${fn:escapeXml(e.description)}</td>
    </tr>
  </c:forEach>
</table>
<p>Pages:
  <c:forEach items="${pages}" var="p">
    <c:choose>
      <c:when test="${p == pageNum}"><b>${p}</b></c:when>
      <c:otherwise><a href="${fn:escapeXml(urlWithoutPage)}page=${p}">${p}</a></c:otherwise>
    </c:choose>
  </c:forEach>
</p>
<%@ include file="footer.jspf" %>
