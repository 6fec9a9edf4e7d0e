<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<form data-url="/api/polls/operations/" data-method="GET" onsubmit="this.setAttribute('data-url', '/api/polls/operations/' + this.operationId.value)">
  <label>Operation <input name="operationId" size="6"></label>
  <button>Show result</button>
</form>
