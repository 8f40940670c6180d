// {{ packageName }}, made by quick from the SQL app template stand-in.
const pc = require('picocolors');
const database = require('./config/database');
const firstModule = require('./src/{{ moduleName }}');

console.log(pc.bold('{{ packageName }}') + ' by {{ authorName }} for {{ companyName }}');
console.log(`database: ${database.dialect} ${database.user}@${database.host}:${database.port}/${database.name}`);
console.log(`from .env: ${process.env.DATABASE_URL}`);
console.log(`module: ${firstModule.title} at ${firstModule.route} (${firstModule.service})`);
console.log('query layer: {{ orm }}, seed data: {{ seed }}');
