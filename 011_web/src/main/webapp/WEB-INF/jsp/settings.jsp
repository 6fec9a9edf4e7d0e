<%@ include file="header.jspf" %>
<h1>Settings</h1>
<form method="post" action="${ctx}/settings/">
<c:forEach items="${groupList}" var="group">
  <h2>${fn:escapeXml(group.groupTitle)}<c:if test="${group.requireRestart}"> (applied after restart)</c:if></h2>
  <c:forEach items="${group.items}" var="item">
    <c:choose>
      <c:when test="${item.type == 'subgroup'}">
        <h3>${fn:escapeXml(item.title)}</h3>
        <table>
        <c:forEach items="${item.values}" var="v">
          <tr><td>${fn:escapeXml(v.title)}</td><td><%@ include file="scalar.jspf" %></td></tr>
        </c:forEach>
        </table>
      </c:when>
      <c:when test="${item.type == 'array'}">
        <h3>${fn:escapeXml(item.title)}</h3>
        <table>
          <tr><c:forEach items="${item.titles}" var="t"><th>${fn:escapeXml(t)}</th></c:forEach></tr>
          <c:forEach items="${item.values}" var="row" varStatus="rs">
            <tr>
              <c:forEach items="${row}" var="v"><td><%@ include file="scalar.jspf" %></td></c:forEach>
              <td><button form="removeRow_${item.itemId}_${rs.index}">Remove</button></td>
            </tr>
          </c:forEach>
        </table>
        <button form="addRow_${item.itemId}">Add row</button>
      </c:when>
      <c:otherwise>
        <c:set var="v" value="${item}"/>
        <p>${fn:escapeXml(item.title)} <%@ include file="scalar.jspf" %></p>
      </c:otherwise>
    </c:choose>
  </c:forEach>
</c:forEach>
<input type="hidden" name="groupId" value="${fn:escapeXml(groupId)}">
<button>Save</button>
</form>
<%-- forms of the row buttons above --%>
<c:forEach items="${groupList}" var="group">
  <c:forEach items="${group.items}" var="item">
    <c:if test="${item.type == 'array'}">
      <form id="addRow_${item.itemId}" method="post" action="${ctx}/settings/addRow/">
        <input type="hidden" name="itemId" value="${item.itemId}"><input type="hidden" name="groupId" value="${group.groupId}">
      </form>
      <c:forEach items="${item.values}" varStatus="rs">
        <form id="removeRow_${item.itemId}_${rs.index}" method="post" action="${ctx}/settings/removeRow/">
          <input type="hidden" name="itemId" value="${item.itemId}"><input type="hidden" name="groupId" value="${group.groupId}">
          <input type="hidden" name="itemIndex" value="${rs.index}">
        </form>
      </c:forEach>
    </c:if>
  </c:forEach>
</c:forEach>
<%@ include file="footer.jspf" %>
