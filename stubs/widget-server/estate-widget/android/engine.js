// Widget script served by the widget server's stand-in (stubs/WidgetServer.java), API 2.
var base = "https://widget-server.example/estate-widget/data/";

var widget = {
  plan: function (input) {
    return {
      sources: [
        { id: "quotes", urls: [base + "quotes.json"], cacheSeconds: 600 },
        { id: "logo", format: "image", urls: [base + "logo.png"], cacheSeconds: 86400 }
      ]
    };
  },

  render: function (input) {
    var quotes = input.results.quotes || { stale: true };
    var logo = input.results.logo || {};
    var data = quotes.data || { title: "시세", items: [], series: [] };
    var small = input.size == "small";
    var head = [{ type: "text", text: data.title, bold: true, size: 14, flex: true }];
    if (logo.data) head.unshift({ type: "image", base64: logo.data, padding: [0, 0, 6, 0] });
    head.push({ type: "text", text: "↻", size: 14, padding: [8, 0, 8, 0], action: { type: "refresh" } });
    head.push({ type: "text", text: "설정", size: 12, action: { type: "settings" } });
    var children = [{ type: "row", children: head }];
    if (quotes.stale || logo.stale) {
      children.push({ type: "text", text: "데이터가 오래됐어요", size: 11, surface: "notice", padding: [6, 4, 6, 4] });
    }
    var mine = input.mine.map(function (m) { return { type: "text", text: "★ " + m, color: "#FFFFFF" }; });
    if (mine.length == 0) mine.push({ type: "text", text: "설정에서 관심 지역을 적어 주세요", size: 11 });
    children.push({ type: "column", surface: "mine", padding: [6, 4, 6, 4], children: mine });
    var rows = data.items.slice(0, small ? 2 : 6).map(function (item) {
      return {
        type: "row", verticalAlign: "top", children: [
          { type: "text", text: item.name, flex: true },
          { type: "text", text: item.price, flex: true, align: "right", bold: true },
          { type: "text", text: (item.change > 0 ? "▲" : item.change < 0 ? "▼" : "") + Math.abs(item.change), flex: true, align: "right", color: item.change > 0 ? "#FF6B6B" : "#6BA8FF" }
        ]
      };
    });
    children.push({ type: "column", surface: "card", padding: [6, 4, 6, 4], children: rows });
    if (!small && data.series.length) children.push({ type: "chart", series: data.series, description: data.title });
    if (data.link) children.push({ type: "text", text: "자세히 보기", align: "center", size: 11, action: { type: "url", url: data.link } });
    return { type: "column", padding: [12, 12, 12, 12], children: children };
  }
};
